/*
 * Shows one remote image as a page. The URL travels from newInstance through the fragment
 * arguments into mImageUrl in onCreate, the view is inflated in onCreateView, and loading is
 * handed to the host activity's fetcher in onActivityCreated. By then the ImageView field must
 * already be set.
 */
package com.example.bitmapfundemp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lantalix.activity2.R;

/**
 * 翻页里的一页：显示一张网络图片，图片由 MainActivity 的 ImageFetcher 加载
 */
public class ImageFragment extends Fragment {
    private static final String IMAGE_DATA_EXTRA = "extra_image_data";
    private String mImageUrl;
    private ImageView mImageView;

    /**
     * 图片地址放进 arguments，重建后的 Fragment 仍能取到
     */
    public static ImageFragment newInstance(String url) {
        final ImageFragment f = new ImageFragment();
        final Bundle args = new Bundle();
        args.putString(IMAGE_DATA_EXTRA, url);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, for example when the fragment was built without newInstance,
        // mImageUrl stays null and is passed to loadImage as it is.
        mImageUrl = getArguments() != null ? getArguments().getString(IMAGE_DATA_EXTRA) : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.image_detail_fragment, container, false);
        // Kept in a field because the load starts later, in onActivityCreated, not here.
        mImageView = (ImageView) v.findViewById(R.id.imageView);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // 所在的 Activity 建好后才有 ImageFetcher
        if (MainActivity.class.isInstance(getActivity())) {
            ((MainActivity) getActivity()).getImageFetcher().loadImage(mImageUrl, mImageView);
        }
    }
}
