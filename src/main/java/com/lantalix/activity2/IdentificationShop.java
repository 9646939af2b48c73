/*
 * Collects a business name and three document photos (business licence, ID front, ID back),
 * uploads each photo as soon as it is ready, then submits the name. Tapping a slot's layer stores
 * its number (1 to 3) in pictureclick and opens a camera/gallery chooser. The result passes
 * through onActivityResult, a compress thread, compressedHandler, a save thread and
 * messageHandler, which records the saved path, shows a thumbnail and calls upload_shopinfo for
 * that slot. Per-slot handlers set the upload flags that the submit button checks before
 * upload_shopinfo(0), whose handler clears the cached photos and moves on to FoundBusinessStatus.
 */
package com.lantalix.activity2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.lantalix.zidingyi.LoadDialog;
import com.lantalix.entity.ApplyShopInfo;
import com.lantalix.server.UploadShopIdenficationInfo;
import com.lantalix.tool.CameraUtil;
import com.lantalix.tool.LoginTimeOut;
import com.lantalix.tool.MyApplication;
import com.lantalix.tool.Util;
import com.lantalix.tool.ViewFactory;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener so one onClick method handles every view registered in initViews,
 * telling them apart by view id.
 */
public class IdentificationShop extends Activity implements OnClickListener {
	/** 返回按钮 **/
	private View btn_left;
	/**营业执照**/
	private View business_licence_layer;
	/**身份证正面**/
	private View cert_identity_front_layer;
	/**身份证反面**/
	private View cert_identity_back_layer;
	/**
	 * Chooser with camera, gallery and cancel buttons, built once in initPopupWindow and shown
	 * centred over the title layer for all three slots.
	 */
	private PopupWindow popupWindow;
	/**
	 * The switch in onActivityResult needs this code to differ from the viewer codes 11, 12, 13
	 * and from CameraUtil's gallery codes.
	 */
	private final int CAMERA_REQUEST=1;
	private final int CONTENT_REQUEST=2;
	/**记录点击图片的标示**/
	private int pictureclick=0;
	/**
	 * Thumbnails of the three slots; tapping one that has a recorded path opens the large-image
	 * viewer.
	 */
	private ImageView business_licence_img;
	private ImageView cert_identity_front_img;
	private ImageView cert_identity_back_img;
	/**
	 * This field and fileName hold the latest pick. Each pick's background steps get their own
	 * copies (and bitmap) passed along, so a later pick does not change an earlier one's.
	 */
	private String ContentPath;
	 /**压缩后待上传的证件照片，放在应用私有目录（initData 中设置）**/
	 private String ALBUM_PATH;
	 /**
	  * Loading dialog used only by the final submit (type 0); shopInfoHandler dismisses it after
	  * handling any reply.
	  */
	 private Dialog dialog;
	 /**
	  * Set by saveFile to the photo cache folder; shopInfoHandler deletes that folder after a
	  * successful submit.
	  */
	 private File dirFile;
	 private String fileName;
	 private Context context;
	 private View sheqing;
	 private EditText s_name;
	 private String s_name_string;
 /**记录营业执照图片路径**/
	 private String pathlicense;
	 /**记录身份证正面图片路径**/
	 private String pathfront;
	 /**记录身份证反面图片路径**/
	 private String pathback;
	/**
	 * Retry labels, shown when a slot's upload fails; tapping one hides it and uploads the already
	 * saved file again.
	 */
	private TextView businessLicenceFailed;
	private TextView identityFrondFailed;
	private TextView identityBackFailed;
	/**
	 * Camera output Uri from Util.getOutputMediaFile(2); the camera writes there and the
	 * CAMERA_REQUEST branch reads path.getPath(), so every shot reuses the same location.
	 */
	private Uri path;
	/**
	 * Each flag becomes true only when its slot's upload reply has retcode 0 and state 未完善, and
	 * goes back to false when the viewer returns RESULT_OK; submit requires all three.
	 */
	private boolean businessUpload;
	private boolean identityFrontUpload;
	private boolean identityBackUpload;
	/**
	 * Holds the trimmed business name; only the submit upload sends it, the per-slot uploads each
	 * pass a fresh empty ApplyShopInfo.
	 */
	private ApplyShopInfo shopInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.identification_shop);
		// Kept so background threads (isWifi) and the handlers can reach a Context for intents,
		// toasts and system services.
		context = this;
		initViews();
		initData();
	}
	/**
	 * Wires each slot's layer (pick a photo), image (view large) and failed label (retry), plus
	 * back and submit, to onClick.
	 */
	private void initViews() {
		btn_left = findViewById(R.id.back);
		btn_left.setOnClickListener(this);
		business_licence_layer=findViewById(R.id.business_licence_layer);
		business_licence_layer.setOnClickListener(this);
		cert_identity_front_layer=findViewById(R.id.cert_identity_front_layer);
		cert_identity_front_layer.setOnClickListener(this);
		cert_identity_back_layer=findViewById(R.id.cert_identity_back_layer);
		cert_identity_back_layer.setOnClickListener(this);
		business_licence_img=(ImageView)findViewById(R.id.business_licence_img);
		cert_identity_front_img=(ImageView)findViewById(R.id.cert_identity_front_img);
		cert_identity_back_img=(ImageView)findViewById(R.id.cert_identity_back_img);
		business_licence_img.setOnClickListener(this);
		cert_identity_front_img.setOnClickListener(this);
		cert_identity_back_img.setOnClickListener(this);
		sheqing=findViewById(R.id.sureupload);
		sheqing.setOnClickListener(this);
		s_name=(EditText)findViewById(R.id.s_name);
		businessLicenceFailed = (TextView) findViewById(R.id.business_licence_failed);
		identityFrondFailed = (TextView) findViewById(R.id.cert_identity_front_failed);
		identityBackFailed = (TextView) findViewById(R.id.cert_identity_back_failed);
		businessLicenceFailed.setOnClickListener(this);
		identityFrondFailed.setOnClickListener(this);
		identityBackFailed.setOnClickListener(this);
		initPopupWindow();
	}
	private void initData() {
		shopInfo = new ApplyShopInfo();
		// Ends with a slash so saveFile can append a bare file name, e.g. the files dir plus
		// thecacheddp2/duiduipenglicense.jpg.
		ALBUM_PATH = getFilesDir() + "/thecacheddp2/";
		path = Util.getOutputMediaFile(2);
	}
	private void initPopupWindow() {
		popupWindow = ViewFactory.findPopupWindow(this, R.layout.popup, LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		Button b1 = (Button) popupWindow.getContentView().findViewById(R.id.camera);
		b1.setOnClickListener(new OnClickListener() {
			

			public void onClick(View v) {
				if (popupWindow.isShowing()) {
					// Dismissed before launching the camera; onActivityResult also dismisses the
					// chooser if it is still showing when a result arrives.
					popupWindow.dismiss();
				}
				// 启动系统的照相机
				startCameraActivity();

			}
		});
		Button b2 = (Button) popupWindow.getContentView().findViewById(R.id.content);
		b2.setOnClickListener(new OnClickListener() {
			

			public void onClick(View v) {
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
				startContent();

			}
		});
		Button b3 = (Button) popupWindow.getContentView().findViewById(R.id.cancel);
		b3.setOnClickListener(new OnClickListener() {
			

			public void onClick(View v) {
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
				}

			}
		});
	}
	/**
	 * Deletes children depth-first, then the folder. If listFiles returns null (not a directory,
	 * or an I/O error) it returns early and the folder stays.
	 */
	private void deleteDirectory(File folder) {
		if(folder.exists()){
			File[] files = folder.listFiles(); 
			if(files==null){
				return;
			}
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteDirectory(files[i]);
				}
				else {
					files[i].delete();
				}
			}
		}
		
		// Comes after the loop because File.delete removes a directory only when it is empty.
		folder.delete();
	}
	/**
	 * Slot numbers written to pictureclick here (1 licence, 2 ID front, 3 ID back) match the
	 * upload types passed to upload_shopinfo.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			onBackPressed();
			break;
		case R.id.business_licence_img:
			//点击查看大图
			if (!TextUtils.isEmpty(pathlicense)) {
				String[] urls = new String[] { pathlicense };
				Intent intent = new Intent(context,ImagePagerBusinessActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("image_urls", urls);
				intent.putExtra("image_index", "0");
				startActivityForResult(intent, 11);
			}
			break;
		case R.id.business_licence_failed:
			// Retries with the path already recorded for this slot; no new photo is picked.
			businessLicenceFailed.setVisibility(View.GONE);
			upload_shopinfo(1);
			break;
		case R.id.business_licence_layer:
			// Must be set before the chooser opens, because onActivityResult uses it to decide
			// which slot the returned photo fills.
			pictureclick=1;
			// Closes the keyboard that the name field may have opened, before the chooser is
			// shown.
			hideSoftInput();
			popupWindow.showAtLocation((View) findViewById(R.id.titleLayer), Gravity.CENTER, 0, 0);
			break;
		case R.id.cert_identity_front_img:
			//点击查看大图
			if (!TextUtils.isEmpty(pathfront)) {
				String[] urls = new String[] { pathfront };
				Intent intent = new Intent(context, ImagePagerBusinessActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("image_urls", urls);
				intent.putExtra("image_index", "0");
				startActivityForResult(intent, 12);
			}
			break;
		case R.id.cert_identity_front_failed:
			identityFrondFailed.setVisibility(View.GONE);
			upload_shopinfo(2);
			break;
		case R.id.cert_identity_front_layer:
			pictureclick=2;
			hideSoftInput();
			popupWindow.showAtLocation((View) findViewById(R.id.titleLayer), Gravity.CENTER, 0, 0);
			break;
		case R.id.cert_identity_back_img:
			//点击查看大图
			if (!TextUtils.isEmpty(pathback)) {
				String[] urls = new String[] { pathback };
				Intent intent = new Intent(context,ImagePagerBusinessActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("image_urls", urls);
				intent.putExtra("image_index", "0");
				startActivityForResult(intent, 13);
			}
			break;
		case R.id.cert_identity_back_failed:
			identityBackFailed.setVisibility(View.GONE);
			upload_shopinfo(3);
			break;
		case R.id.cert_identity_back_layer:
			pictureclick=3;
			hideSoftInput();
			popupWindow.showAtLocation((View) findViewById(R.id.titleLayer), Gravity.CENTER, 0, 0);
			break;
		case R.id.sureupload:
			// Trimmed so a name made only of spaces counts as empty.
			s_name_string=s_name.getText().toString().trim();
			if (s_name_string.equals("")) {
				Util.toaster("请输入企业名称");
				return;
			}
			// Checked in a fixed order; only the first missing item is toasted.
			if (!businessUpload) {
				Util.toaster("需要您上传营业执照图片");
				return;
			}
			if (!identityFrontUpload) {
				Util.toaster("需要您上传身份证正面图片");
				return;
			}
			if (!identityBackUpload) {
				Util.toaster("需要您上传身份证反面图片");
				return;
			}
			shopInfo.setS_name(s_name_string);
			upload_shopinfo(0);
			break;
		default:
			break;
		}
		
	}
	/**
	 * Needs both an active input method and a focused view, because the window token comes from
	 * the focused view.
	 */
	private void hideSoftInput() {
		// 隐藏软键盘
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		boolean isOpen=imm.isActive();
		if(isOpen&&getCurrentFocus()!=null)imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	//type 0, 点击提交，上传企业信息
	//type 1,上传附件营业执照
	//type 2,上传附件身份证正面
	//type 3,上传附件身份证反面
	private void upload_shopinfo(int type) {
		// Copies to locals so blanking the unused paths leaves the recorded fields untouched.
		String pathlicense_li, pathfront_li, pathback_li;
		pathlicense_li = pathlicense;
		pathfront_li = pathfront;
		pathback_li = pathback;
		UploadShopIdenficationInfo thread = null;
		switch (type) {
		case 0:
			pathlicense_li = "";
			pathfront_li = "";
			pathback_li = "";
			// Non-cancellable by outside touch, so the user waits for the submit reply.
			dialog = new LoadDialog(this, R.style.dialog);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			thread = new UploadShopIdenficationInfo(this, pathlicense_li, pathfront_li, pathback_li, shopInfo,shopInfoHandler);
			break;
		case 1:
			pathfront_li = "";
			pathback_li = "";
			// The slot's progress bar is shown here and hidden by its handler once a qualifying
			// success or a non-login error arrives.
			findViewById(R.id.business_licence_probar).setVisibility(View.VISIBLE);
			thread = new UploadShopIdenficationInfo(this, pathlicense_li, pathfront_li, pathback_li, new ApplyShopInfo(), businessLicenceHandler);
			break;
		case 2:
			pathlicense_li = "";
			pathback_li = "";
			findViewById(R.id.cert_identity_front_probar).setVisibility(View.VISIBLE);
			thread = new UploadShopIdenficationInfo(this, pathlicense_li, pathfront_li, pathback_li, new ApplyShopInfo(), identityFrontHandler);
			break;
		case 3:
			pathlicense_li = "";
			pathfront_li = "";
			findViewById(R.id.cert_identity_back_probar).setVisibility(View.VISIBLE);
			thread = new UploadShopIdenficationInfo(this, pathlicense_li, pathfront_li, pathback_li, new ApplyShopInfo(), identityBackHandler);
			break;
		default:
			break;
		}
		thread.setisAlterInfo(true, true);
		thread.execute();
	}
	// 启动相机拍照
	protected void startCameraActivity() {
		Intent getImageByCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, path);
		startActivityForResult(getImageByCamera,CAMERA_REQUEST);
	}

	protected void startContent() {
		// Gallery results come back to onActivityResult as CameraUtil.SELECT_PIC or
		// SELECT_PIC_KITKAT.
		CameraUtil.openPhotos(this);
	}
	//质量压缩
    private Bitmap compressImage(Bitmap image,int compressnum) {  
          
        // Sizes are JPEG byte counts in whole KB. The first pass is at quality 80; if that is over
        // the limit the loop retries at 90, 80, 70 and so on down to 10, stopping at the first
        // result within the limit.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();  
        image.compress(Bitmap.CompressFormat.JPEG, 80, baos);//以质量80压缩，把压缩后的数据存放到baos中  
        int options = 100;  
        // Integer division floors, e.g. 1,025,000 bytes / 1024 = 1000, which does not exceed a
        // 1000 KB limit.
        while ( baos.toByteArray().length / 1024>compressnum) {     //循环判断压缩后图片是否大于compressnum KB,大于继续压缩         
            options -= 10;//每次都减少10  
            // When options reaches 0 the loop ends with the quality-10 bytes still in baos.
            if (options<=0) {//质量已降到最低，停止压缩
            	break;
            }
            baos.reset();//重置baos即清空baos  
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);//这里压缩options%，把压缩后的数据存放到baos中  
        }  
  
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());//把压缩后的数据baos存放到ByteArrayInputStream中  
        // Decoding the JPEG bytes returns a new Bitmap that carries the compression loss; the
        // input bitmap is not modified.
        return BitmapFactory.decodeStream(isBm, null, null);//把ByteArrayInputStream数据生成图片    
    }
	//保存bitmap到本地
    public  void saveFile(Bitmap bitmap, String fileName) throws IOException {  
        // mkdir creates only the last folder level; the parent is the app's files dir.
        dirFile = new File(ALBUM_PATH);  
        if(!dirFile.exists()){   //如果文件夹不存在
            dirFile.mkdir();  
        } 
        // The local ContentPath shadows the field; the slot's fixed file name means each new pick
        // overwrites the previous file for that slot.
        String ContentPath=ALBUM_PATH +fileName;  
        File myCaptureFile = new File(ContentPath);  
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));  
        //进行图片质量压缩
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);  
        // The bitmap is encoded again at quality 80 on top of the earlier compression; close must
        // run before readers open the file.
        bos.flush();  
        bos.close();  
        
    }
  //判段网络类型
    protected boolean isWifi(){
        // True only with an active network of Wi-Fi type; no network or mobile data gives false,
        // which selects the 800 KB limit.
        ConnectivityManager connectivityManager =(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo(); 
        if(activeNetInfo!=null&&activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI){  
            return true;  
        }  
        return false;  
    }
	/**
	 * Camera picks read from the fixed path, gallery picks from data. pictureclick chooses the
	 * slot's fixed file name, and 0 (no slot tapped) starts nothing.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String picPath=null;
		// A cancelled picker, camera or viewer changes nothing.
		if (resultCode==RESULT_OK) {
			switch (requestCode) {
			case CAMERA_REQUEST:
				switch (pictureclick) {
				case 1:
					ContentPath = path.getPath();
					fileName = "duiduipenglicense.jpg";
					new Thread(compressRunnable(ContentPath, fileName)).start();
					break;
				case 2:
					ContentPath = path.getPath();
					fileName = "duiduipengidentityfront.jpg";
					new Thread(compressRunnable(ContentPath, fileName)).start();
					break;
				case 3:
					ContentPath = path.getPath();
					fileName = "duiduipengidentityback.jpg";
					new Thread(compressRunnable(ContentPath, fileName)).start();
					break;
				default:
					break;}
				break;
			case 11:
				// The viewer returning RESULT_OK empties this slot and clears its flag, so submit
				// demands a new upload.
				pathlicense = "";
				businessUpload = false;
				business_licence_img.setImageBitmap(null);
				businessLicenceFailed.setVisibility(View.GONE);
				break;
			case 12:
				pathfront= "";
				identityFrontUpload=false;
				cert_identity_front_img.setImageBitmap(null);
				identityFrondFailed.setVisibility(View.GONE);
				break;
			case 13:
				pathback= "";
				identityBackUpload=false;
				cert_identity_back_img.setImageBitmap(null);
				identityBackFailed.setVisibility(View.GONE);
			break;
			// The two gallery results resolve the returned Uri to a file path through different CameraUtil
			// helpers. An empty path stops here with a long toast.
			case CameraUtil.SELECT_PIC:
				if (data != null) {
					picPath = CameraUtil.getPhotoPathByLocalUri(context, data.getData(), null, null);
				}
				if (TextUtils.isEmpty(picPath)) {
					Toast.makeText(context, "路径获取失败", Toast.LENGTH_LONG).show();
					break;
				}
				ContentPath = picPath;
				switch (pictureclick) {
				case 1:
					fileName = "duiduipenglicense.jpg";
					new Thread(compressRunnable(ContentPath, fileName)).start();
					break;
				case 2:
					fileName = "duiduipengidentityfront.jpg";
					new Thread(compressRunnable(ContentPath, fileName)).start();
					break;
				case 3:
					fileName = "duiduipengidentityback.jpg";
					new Thread(compressRunnable(ContentPath, fileName)).start();
					break;
				default:
					break;}
				
				break;
			case CameraUtil.SELECT_PIC_KITKAT:
				if (data != null) {
					picPath = CameraUtil.getPath(context, data.getData());
				}
				if (TextUtils.isEmpty(picPath)) {
					Toast.makeText(context, "路径获取失败", Toast.LENGTH_LONG).show();
					break;
				}
				ContentPath = picPath;
				switch (pictureclick) {
				case 1:
					fileName = "duiduipenglicense.jpg";
					new Thread(compressRunnable(ContentPath, fileName)).start();
					break;
				case 2:
					fileName = "duiduipengidentityfront.jpg";
					new Thread(compressRunnable(ContentPath, fileName)).start();
					break;
				case 3:
					fileName = "duiduipengidentityback.jpg";
					new Thread(compressRunnable(ContentPath, fileName)).start();
					break;
				default:
					break;}
				
				break;
			default:
				break;
			}
			
			// Runs for every RESULT_OK request code, so a chooser still on screen is closed.
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			}
		}
	}
	
	/**
	 * Background thread: decodes the picked file and compresses it. If decodeFile returns
	 * null, compressImage throws. The catch then sends no bitmap, and the next step tells the user.
	 */
	private Runnable compressRunnable(final String ContentPath, final String fileName){ return new Runnable(){

		

		public void run() {
			try {
				BitmapFactory.Options newOpts = new BitmapFactory.Options();
				// Default options decode at full size; a file that cannot be decoded yields null.
				Bitmap bitmapnew=BitmapFactory.decodeFile(ContentPath,newOpts);
				int compressnum;
				// The limit is 1000 KB on Wi-Fi and 800 KB otherwise.
				if (isWifi()) {
					compressnum=1000;
					bitmapnew=compressImage(bitmapnew,compressnum);
				}else {
					compressnum=800;
					bitmapnew=compressImage(bitmapnew,compressnum);//调用上面定义的压缩方法
				}
				// The array pairs the bitmap with this pick's file name so the main thread
				// receives this pick's values.
				compressedHandler.obtainMessage(0, new Object[] { bitmapnew, fileName }).sendToTarget();
				
			} catch (Exception e) {
				e.printStackTrace();
				compressedHandler.obtainMessage(0, new Object[] { null, fileName }).sendToTarget();
			}
			
		}
		
	};}
	/**
	 * Main thread: starts the file write only when the previous step produced a bitmap.
	 */
	private Handler compressedHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Object[] pick = (Object[]) msg.obj;
			if (pick[0]!=null) {
				// Writing the file goes back to a background thread.
				new Thread(saveFileRunnable((Bitmap) pick[0], (String) pick[1])).start();
				
			} else {
				Util.toaster("图片读取失败");
			}
		}
	
	};
	/**
	 * Background thread: no message is sent if the write throws, so the slot keeps what
	 * it had. fileName picks the message: licence 0, ID front 1, ID back 2; it carries the saved
	 * path.
	 */
	private Runnable saveFileRunnable(final Bitmap bitmapnew, final String fileName){ return new Runnable(){
		public void run() {
			try {
				//保存路径
				saveFile(bitmapnew, fileName);
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			// Any file name other than these three sends no message, so nothing is recorded or
			// uploaded.
			if (fileName.equals("duiduipenglicense.jpg")) {
				messageHandler.obtainMessage(0, ALBUM_PATH + fileName).sendToTarget();
			}
			else if (fileName.equals("duiduipengidentityfront.jpg")) {
				messageHandler.obtainMessage(1, ALBUM_PATH + fileName).sendToTarget();
			}else if (fileName.equals("duiduipengidentityback.jpg")) {
				messageHandler.obtainMessage(2, ALBUM_PATH + fileName).sendToTarget();
			}
			
		}
		
	};}
	/**
	 * Main thread: message 0/1/2 maps to upload type 1/2/3. It records the saved path for
	 * the slot, shows a thumbnail and starts that slot's upload.
	 */
	private Handler messageHandler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// The path this pick was saved to, not the field, which a later pick may have changed.
			String ContentPath = (String) msg.obj;
			switch (msg.what) {
			case 0:
				pathlicense = ContentPath;
				BitmapFactory.Options options1 = new BitmapFactory.Options();
				// The bounds-only pass only fills options1 with the image size; no sample size is
				// set, so the second decode loads the file at full size.
				options1.inJustDecodeBounds = true;
				Bitmap bitmap1 = BitmapFactory.decodeFile(ContentPath, options1);
				options1.inJustDecodeBounds = false;
				bitmap1 = BitmapFactory.decodeFile(ContentPath, options1);
				float density1 = MyApplication.getAppContext().getResources().getDisplayMetrics().density;
				// Targets 216x159 dp converted to pixels with rounding, e.g. density 2.0 gives
				// 432x318 px.
				bitmap1 = zoomBitmap(bitmap1, (int) (216 * density1 + 0.5f), (int) (159 * density1 + 0.5f));
				business_licence_img.setImageBitmap(bitmap1);
				// Uploads this slot right after the thumbnail is shown; the reply goes to
				// businessLicenceHandler.
				upload_shopinfo(1);
				break;
			case 1:
				pathfront = ContentPath;
				BitmapFactory.Options options2 = new BitmapFactory.Options();
				options2.inJustDecodeBounds = true;
				Bitmap bitmap2 = BitmapFactory.decodeFile(ContentPath, options2);
				options2.inJustDecodeBounds = false;
				bitmap2 = BitmapFactory.decodeFile(ContentPath, options2);
				float density2 = MyApplication.getAppContext().getResources().getDisplayMetrics().density;
				// ID thumbnails target 170x106 dp, e.g. density 3.0 gives 510x318 px.
				bitmap2 = zoomBitmap(bitmap2, (int) (170 * density2 + 0.5f), (int) (106 * density2 + 0.5f));
				cert_identity_front_img.setImageBitmap(bitmap2);
				upload_shopinfo(2);
				break;
			case 2:
				pathback = ContentPath;
				BitmapFactory.Options options3 = new BitmapFactory.Options();
				options3.inJustDecodeBounds = true;
				Bitmap bitmap3 = BitmapFactory.decodeFile(ContentPath, options3);
				options3.inJustDecodeBounds = false;
				bitmap3 = BitmapFactory.decodeFile(ContentPath, options3);
				float density3 = MyApplication.getAppContext().getResources().getDisplayMetrics().density;
				bitmap3 = zoomBitmap(bitmap3, (int) (170 * density3 + 0.5f), (int) (106 * density3 + 0.5f));
				cert_identity_back_img.setImageBitmap(bitmap3);
				upload_shopinfo(3);
				break;
			default:
				break;
			}
		
		}
		
	};
	/**
	 * Handles replies for the licence upload (type 1) and is the only code that sets
	 * businessUpload.
	 */
	private Handler businessLicenceHandler = new Handler() {
		@Override
		public void handleMessage(Message mesg) {
			switch (mesg.what) {
			case UploadShopIdenficationInfo.UPLOAD_SUCCESS:
				try {
					// The reply text is parsed as JSON; text that is not valid JSON lands in the
					// catch and changes nothing.
					JSONObject json = new JSONObject(mesg.obj.toString());
					if (json.optInt("retcode", -1) == 0) {
						// Success counts only when data.state is 未完善; any other state leaves the
						// flag false and the bar as it is.
						if (json.optJSONObject("data").optString("state").equals("未完善")) {
							findViewById(R.id.business_licence_probar).setVisibility(View.GONE);
							businessUpload = true;
						} 
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case UploadShopIdenficationInfo.UPLOAD_ERROR:
				try {
					JSONObject json = new JSONObject(mesg.obj.toString());
					// optInt defaults to -1, so a missing retcode is treated like -1 and starts
					// LoginTimeOut, whose reRequest repeats this slot's upload.
					if (json.optInt("retcode", -1) == -1) {
						new LoginTimeOut(IdentificationShop.this) {

							@Override
							public void reRequest() {
								upload_shopinfo(1);
							}

							@Override
							public void reLoginError() {
							}
						}.login(0);
						// Returns before hiding the progress bar, because reRequest may upload
						// again.
						return;
					}
					findViewById(R.id.business_licence_probar).setVisibility(View.GONE);
					businessLicenceFailed.setVisibility(View.VISIBLE);
					// Other errors hide the bar, show the retry label and toast the reply's msg
					// (empty if absent).
					Util.toaster(MyApplication.getAppContext(), json.optString("msg", ""), Toast.LENGTH_LONG);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			default: 
				// Any other message code toasts obj as text.
				Util.toaster(MyApplication.getAppContext(), mesg.obj + "", Toast.LENGTH_LONG);
				break;
			}

		}
	};

	/**
	 * Same rules as businessLicenceHandler, for the ID front upload (type 2) and
	 * identityFrontUpload.
	 */
	private Handler identityFrontHandler = new Handler() {
		@Override
		public void handleMessage(Message mesg) {
			switch (mesg.what) {
			case UploadShopIdenficationInfo.UPLOAD_SUCCESS:
				try {
					JSONObject json = new JSONObject(mesg.obj.toString());
					if (json.optInt("retcode", -1) == 0) {
						if (json.optJSONObject("data").optString("state").equals("未完善")) {
							findViewById(R.id.cert_identity_front_probar).setVisibility(View.GONE);
							identityFrontUpload = true;
						} 
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case UploadShopIdenficationInfo.UPLOAD_ERROR:
				try {
					JSONObject json = new JSONObject(mesg.obj.toString());
					if (json.optInt("retcode", -1) == -1) {
						new LoginTimeOut(IdentificationShop.this) {

							@Override
							public void reRequest() {
								upload_shopinfo(2);
							}

							@Override
							public void reLoginError() {
							}
						}.login(0);
						return;
					}
					findViewById(R.id.cert_identity_front_probar).setVisibility(View.GONE);
					identityFrondFailed.setVisibility(View.VISIBLE);
					Util.toaster(MyApplication.getAppContext(), json.optString("msg", ""), Toast.LENGTH_LONG);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			default: 
				Util.toaster(MyApplication.getAppContext(), mesg.obj + "", Toast.LENGTH_LONG);
				break;
			}

		}

	};

	/**
	 * Same rules as businessLicenceHandler, for the ID back upload (type 3) and
	 * identityBackUpload.
	 */
	private Handler identityBackHandler = new Handler() {
		@Override
		public void handleMessage(Message mesg) {
			switch (mesg.what) {
			case UploadShopIdenficationInfo.UPLOAD_SUCCESS:
				try {
					JSONObject json = new JSONObject(mesg.obj.toString());
					if (json.optInt("retcode", -1) == 0) {
						if (json.optJSONObject("data").optString("state").equals("未完善")) {
							findViewById(R.id.cert_identity_back_probar).setVisibility(View.GONE);
							identityBackUpload = true;
						} 
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case UploadShopIdenficationInfo.UPLOAD_ERROR:
				try {
					JSONObject json = new JSONObject(mesg.obj.toString());
					if (json.optInt("retcode", -1) == -1) {
						new LoginTimeOut(IdentificationShop.this) {

							@Override
							public void reRequest() {
								upload_shopinfo(3);
							}

							@Override
							public void reLoginError() {
							}
						}.login(0);
						return;
					}
					findViewById(R.id.cert_identity_back_probar).setVisibility(View.GONE);
					identityBackFailed.setVisibility(View.VISIBLE);
					Util.toaster(MyApplication.getAppContext(), json.optString("msg", ""), Toast.LENGTH_LONG);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			default:
				Util.toaster(MyApplication.getAppContext(), mesg.obj + "", Toast.LENGTH_LONG);
				break;
			}
		}

	};

	/**
	 * Submission succeeds only with retcode 0 and state 待处理. The login-timeout branch uses break,
	 * not return, so the dismiss at the end runs for every reply.
	 */
	private Handler shopInfoHandler = new Handler() {
		@Override
		public void handleMessage(Message mesg) {
			switch (mesg.what) {
			case UploadShopIdenficationInfo.UPLOAD_SUCCESS:
				try {
					JSONObject json = new JSONObject(mesg.obj.toString());
					if (json.optInt("retcode", -1) == 0) {
						if (json.optJSONObject("data").optString("state").equals("待处理")) {
							// Removes the cached compressed photos, since they are no longer
							// needed after a successful submit.
							deleteDirectory(dirFile);
							Toast.makeText(context, "资料提交成功", Toast.LENGTH_LONG).show();
							Intent intent = new Intent(context, FoundBusinessStatus.class);
							startActivity(intent);
							finish();
						} 
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case UploadShopIdenficationInfo.UPLOAD_ERROR:
				try {
					JSONObject json = new JSONObject(mesg.obj.toString());
					if (json.optInt("retcode", -1) == -1) {
						new LoginTimeOut(IdentificationShop.this) {

							@Override
							public void reRequest() {
								upload_shopinfo(0);
							}

							@Override
							public void reLoginError() {
							}
						}.login(0);
						break;
					}
					Util.toaster(MyApplication.getAppContext(), json.optString("msg", ""), Toast.LENGTH_LONG);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			default:
				Util.toaster(MyApplication.getAppContext(), mesg.obj + "", Toast.LENGTH_LONG);
				break;
			}
			// Reached after every branch, so the loading dialog closes whatever the outcome.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}

	};
	/**
	 * Scales each axis separately, so aspect ratio is not kept: a 4000x3000 photo scaled to
	 * 432x318 uses 0.108 horizontally and 0.106 vertically. The final true turns on filtering
	 * while scaling.
	 */
	public static Bitmap zoomBitmap(Bitmap bitmap, int w, int h) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Matrix matrix = new Matrix();
		float scaleWidht = ((float) w / width);
		float scaleHeight = ((float) h / height);
		matrix.postScale(scaleWidht, scaleHeight);
		return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
	}

}
