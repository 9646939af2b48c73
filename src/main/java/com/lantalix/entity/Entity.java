/*
 * Empty abstract base type that ApplyShopInfo extends.
 */
package com.lantalix.entity;

public abstract class Entity {
}
