/*
 * Launches an image picker and later turns the Uri it returns into a file path. openPhotos chooses
 * the intent by API level and tags it with one of two request codes. getPath handles the document
 * Uris of the newer picker: it splits the document id and either builds an external-storage path
 * or looks the image up in MediaStore by id. Every route ends in getPhotoPathByLocalUri, which
 * reads the DATA column of the first row. Nothing is kept between calls.
 */
package com.lantalix.tool;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * 从相册选图，并把返回的Uri换成文件路径
 */
public class CameraUtil {

	/** 4.4以下相册返回的结果，用 getPhotoPathByLocalUri 取路径 */
	public static final int SELECT_PIC = 102;
	/** 4.4及以上文档选择器返回的结果，用 getPath 取路径 */
	public static final int SELECT_PIC_KITKAT = 103;

	/**
	 * 打开相册选一张图片
	 */
	public static void openPhotos(Activity activity) {
		Intent intent;
		// Below KITKAT, ACTION_GET_CONTENT is used. From KITKAT on, ACTION_OPEN_DOCUMENT with
		// CATEGORY_OPENABLE is used, and its result needs getPath.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			activity.startActivityForResult(intent, SELECT_PIC);
		} else {
			intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("image/*");
			activity.startActivityForResult(intent, SELECT_PIC_KITKAT);
		}
	}

	/**
	 * 查询媒体库得到图片的文件路径，file:// 直接取路径；查不到时返回 null
	 */
	public static String getPhotoPathByLocalUri(Context context, Uri uri, String selection,
			String[] selectionArgs) {
		if (uri == null) {
			return null;
		}
		// A file: Uri already carries the path, so no query is made.
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
			// An empty cursor makes moveToFirst false, so path stays null.
			if (cursor != null && cursor.moveToFirst()) {
				path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
		} catch (Exception e) {
			// Any failure, including the IllegalArgumentException that getColumnIndexOrThrow
			// raises for a missing DATA column, leaves path null instead of reaching the caller.
			e.printStackTrace();
		} finally {
			// The cursor is closed on every path, including after an exception.
			if (cursor != null) {
				cursor.close();
			}
		}
		return path;
	}

	/**
	 * 4.4起文档选择器返回的是文档Uri：外部存储的文档拼出路径，媒体库的文档按id查询
	 */
	public static String getPath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				&& DocumentsContract.isDocumentUri(context, uri)) {
			// A document id such as primary:DCIM/a.jpg splits into primary and DCIM/a.jpg. The
			// result is the external storage directory, then /, then DCIM/a.jpg.
			String[] split = DocumentsContract.getDocumentId(uri).split(":");
			if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
				if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
					return Environment.getExternalStorageDirectory() + "/" + split[1];
				}
			} else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
				// A media document id such as image:42 becomes a query on EXTERNAL_CONTENT_URI
				// with _ID=? bound to 42.
				if ("image".equals(split[0]) && split.length > 1) {
					return getPhotoPathByLocalUri(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							MediaStore.Images.Media._ID + "=?", new String[] { split[1] });
				}
			}
			// Other authorities, non-primary volumes and non-image media ids all end here with
			// null.
			return null;
		}
		// A non-document content Uri, and any Uri before KITKAT, is queried directly with no
		// selection.
		return getPhotoPathByLocalUri(context, uri, null, null);
	}
}
