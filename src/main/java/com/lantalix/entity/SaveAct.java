/*
 * Empty class with no fields or methods.
 */
package com.lantalix.entity;

public class SaveAct {
}
