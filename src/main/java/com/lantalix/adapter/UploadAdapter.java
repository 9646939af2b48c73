/*
 * Shows one image cell per map in the list, reading the picture file from each map's "path" key. A
 * cell with no path gets a default photo. Otherwise the file is decoded at a reduced sample size,
 * rotated by the angle ImageTools.readPictureDegree reports, and saved under the same file name in
 * the app cache directory. The rotated bitmap is stored back into the map under "bitmap" for other
 * code to read. Each cell then shows a 288x288 copy.
 */
package com.lantalix.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lantalix.activity2.R;
import com.lantalix.tool.BitmapCompression;
import com.lantalix.tool.ImageTools;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class UploadAdapter extends BaseAdapter {
    
    Context mContext;
    ArrayList<HashMap<String, Object>> mData;
    HashMap<String, Object> defaultMap;
    
    String cachePath = "";
    
    public UploadAdapter(Context mContext,
            ArrayList<HashMap<String, Object>> mData) {
        super();
        this.mContext = mContext;
        this.mData = mData;
        // Requires a non-empty list: get(0) throws IndexOutOfBoundsException when mData is empty.
        this.defaultMap = mData.get(0);
        // The trailing slash lets a bare file name be appended to build a cache file path.
        cachePath = mContext.getCacheDir().getAbsolutePath() +"/";
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public static void sort(ArrayList<HashMap<String, Object>> mData){
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_upload,
                    null);
        }
        HashMap<String, Object> map = mData.get(position);
        ImageView image = (ImageView) convertView.findViewById(com.lantalix.activity2.R.id.imageView1);
        // The position tag lets the shared click listener tell which cell was tapped.
        image.setTag(position);
        // The context must implement View.OnClickListener, or this cast throws ClassCastException.
        image.setOnClickListener((View.OnClickListener)mContext);
        if(map.get("path") == null){
            image.setImageResource(com.lantalix.activity2.R.drawable.default_photo);
        }else{
            try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // First pass reads only the dimensions, so calculateInSampleSize can choose a
                    // sample size for the 240x400 target before any pixels are loaded.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(""+map.get("path"), options);
                    options.inSampleSize = BitmapCompression.calculateInSampleSize(options, 240, 400);
                    options.inJustDecodeBounds = false;
                    Bitmap bitmap = BitmapFactory.decodeFile(""+map.get("path"), options);
                    int rotote = ImageTools.readPictureDegree(""+map.get("path"));
                    // Rows are rebuilt each time they are bound, so the file is decoded, rotated
                    // and saved again on every pass.
                    Bitmap sdBitmap = ImageTools.zoomBitmap(bitmap,bitmap.getWidth(),bitmap.getHeight());
                    Matrix m = new Matrix();
                        m.postRotate(rotote);
                        sdBitmap = Bitmap.createBitmap(sdBitmap, 0, 0, sdBitmap.getWidth(), sdBitmap.getHeight(), m, true);
                    ImageTools.saveBmpToSd(sdBitmap, cachePath+new File(""+map.get("path")).getName());
                    // The full rotated bitmap is stored, not the 288x288 thumbnail made on the
                    // next line.
                    map.put("bitmap", sdBitmap);
                    sdBitmap = zoomBitmap(sdBitmap, 288, 288);
                    image.setImageBitmap(sdBitmap);                    
            } catch (Exception e) {
                e.printStackTrace();
                image.setImageResource(com.lantalix.activity2.R.drawable.default_photo);
            }
        }

        return convertView;
    }
    /**
     * Scales each axis on its own, so aspect ratio is not kept: a 480x640 bitmap resized to
     * 288x288 uses factors 0.6 and 0.45.
     */
    public static Bitmap zoomBitmap(Bitmap bm, int w, int h) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        Matrix matrix = new Matrix();
        float scaleWidht = ((float) w / width);
        float scaleHeight = ((float) h / height);
        matrix.postScale(scaleWidht, scaleHeight);
        return Bitmap.createBitmap(bm, 0, 0, width, height, matrix,
                true);
    }
}
