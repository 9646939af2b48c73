/*
 * Shows a swipeable pager of images whose URLs live in a list shared with MyPagerAdapter, loaded
 * through an ImageFetcher backed by an ImageCache. onCreate sizes the fetcher from the screen,
 * wires up the pager while the list is still empty, and reads an optional start page from the
 * launching Intent. Tapping the text view fills the list and refreshes the adapter. The lifecycle
 * methods toggle and flush the fetcher, and getImageFetcher hands the same instance to other code.
 */
package com.example.bitmapfundemp;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;

import com.example.android.bitmapfun.util.ImageCache;
import com.example.android.bitmapfun.util.ImageFetcher;
import com.lantalix.activity2.R;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends FragmentActivity {

    /**
     * Intent extra key for the page index to open; getIntExtra returns -1 when the extra is
     * absent.
     */
    public final static String EXTRA_IMAGE = "extra_image";
    private MyPagerAdapter mAdapter;
    private ViewPager mPager;
    /**
     * The adapter reads this same list object, so pages appear only when entries are added here
     * and notifyDataSetChanged is called.
     */
    private List<String> list;
    private ImageFetcher mImageFetcher;
    private static final String IMAGE_CACHE_DIR = "images";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        DisplayMetrics displayMetrics =  new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        // Half of the longer screen side, passed to the fetcher as its image size; for example, a
        // 1080x1920 screen gives 1920 / 2 = 960.
        int longest = (height > width ? height : width) / 2;

        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(MainActivity.this, IMAGE_CACHE_DIR);
        cacheParams.setMemCacheSizePercent(0.25f);
        mImageFetcher = new ImageFetcher(MainActivity.this, longest);

        mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
        mImageFetcher.setImageFadeIn(true);

        mPager = (ViewPager) findViewById(com.lantalix.activity2.R.id.pager);
        list = new ArrayList<String>();
        mAdapter = new MyPagerAdapter(getSupportFragmentManager(), list);
        mPager.setAdapter(mAdapter);
        mPager.setPageMargin(10);
        // Keeps two pages alive on each side of the current one, so nearby images stay loaded
        // while swiping.
        mPager.setOffscreenPageLimit(2);
        // Declared final so the click listener below can read it. The list is still empty here, so
        // this jump has no page to land on, and the listener repeats it after the first fill.
        final int extraCurrentItem = getIntent().getIntExtra(EXTRA_IMAGE, -1);
        if (extraCurrentItem != -1) {
            mPager.setCurrentItem(extraCurrentItem);
        }

        findViewById(com.lantalix.activity2.R.id.text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap appends the same 15 URLs again, so the list grows to 15, then 30, then
                // 45. The flag makes the requested-page jump happen only on the first fill.
                boolean firstPages = list.isEmpty();
                list.add("http://img.picstore.example/ShopUpload/20130522/52395c1e-9021-47e3-ab86-dc0124104983.jpg");
                list.add("http://img.picstore.example/ShopUpload/20130522/2444715f-2b49-4810-986e-af2090ba6efe.jpg");
                list.add("http://img.picstore.example/ShopUpload/20130522/bd6421fd-7174-4fdb-9989-e1be0f263e83.jpg");
                list.add("http://img.picstore.example/ShopUpload/20130522/7569ffd0-9ff2-4c5a-9c57-c11c577bb223.jpg");
                list.add("http://img.picstore.example/ShopUpload/20130522/33f2c3da-b931-4214-875d-11fb22cd20ce.jpg");
                list.add("http://img.picstore.example/ShopUpload/20130522/924b596d-b2c8-4801-901c-ee688841d987.jpg");
                list.add("http://img.picstore.example/ShopUpload/20130522/80e2e77a-aba6-46cd-8492-3382afb52038.jpg");
                list.add("http://img.picstore.example/ShopUpload/20130522/3ef7d3cb-cad2-4e81-860c-843a1b81ea3b.jpg");
                list.add("http://img.picstore.example/ShopUpload/20130523/21ed4502-ca0e-4e15-aa0e-132cd2d6436f.jpg");
                list.add("http://img.picstore.example/ShopUpload/20130523/6baea8c3-fd0d-4751-b140-c734c439338e.jpg");
                list.add("http://img.picstore.example/ShopUpload/20130523/0aa8fc6b-e539-4ffb-8984-6826f55da8ab.jpg");
                list.add("http://img.picstore.example/ShopUpload/20130523/b6bdc9a8-5bc4-4e2c-85a6-19adfddb9142.jpg");
                list.add("http://img.picstore.example/ShopUpload/20130523/adaa6279-a701-4cab-b4c9-b82f23a2c2fa.jpg");
                list.add("http://img.picstore.example/ShopUpload/20130523/6b9075d6-d7e6-45f0-acb1-b0ab1eea7e4f.jpg");
                list.add("http://img.picstore.example/ShopUpload/20130523/80627d7c-191a-4df7-a5e7-41644adad995.jpg");
                mAdapter.notifyDataSetChanged();
                // The requested image can be shown only once the pager has pages.
                if (firstPages && extraCurrentItem != -1) {
                    mPager.setCurrentItem(extraCurrentItem);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(com.lantalix.activity2.R.menu.main, menu);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the early-exit flag that onPause set, so image tasks run normally again; the
        // adapter refresh makes the pager query its pages again.
        mImageFetcher.setExitTasksEarly(false);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mImageFetcher.setExitTasksEarly(true);
        // Flushes the cache on every pause; onDestroy later closes it.
        mImageFetcher.flushCache();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mImageFetcher.closeCache();
    }

    public ImageFetcher getImageFetcher() {
        return mImageFetcher;
    }
}
