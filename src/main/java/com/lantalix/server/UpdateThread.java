/*
 * Checks a remote XML version file against the installed versionCode on a worker thread and
 * reports the outcome to the caller's Handler. run() fetches and SAX-parses the file into a shared
 * MobileApp. It sends message 0 with the download URL and details when the remote version is
 * newer, and message 1 otherwise or on any failure. Install later uses that same MobileApp to
 * download the package into the cache dir, check its signature, and open the system installer, so
 * it depends on run() having finished parsing.
 */
package com.lantalix.server;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class UpdateThread extends Thread{
	Context context;
	/**
	 * Filled by run() and read by Install, so the two share this instance through the enclosing
	 * object.
	 */
	MobileApp app_version;
	Handler handler;
	public UpdateThread(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}
	@Override
	public void run() {
		try {
			PackageInfo apk_info = getApkInfo();
			String update_url = "http://static.shop.example/config/mapp_version.xml?app_id=2&v=" + apk_info.versionCode;
			URL url = new URL(update_url);
			HttpURLConnection http = (HttpURLConnection)url.openConnection();
			// A 2000 ms limit for both connect and read; a timeout raises IOException, which ends
			// in message 1.
			http.setConnectTimeout(2000);
			http.setReadTimeout(2000);
			http.connect();
			InputStream in = http.getInputStream();
			if(in != null){
				SAXParserFactory factory = SAXParserFactory.newInstance();
				// UpdateHandler matches on localName, which SAX fills in only when the parser is
				// namespace-aware.
				factory.setNamespaceAware(true);
				SAXParser parser = factory.newSAXParser();
				XMLReader xr = parser.getXMLReader();
				try {
					// Turns off external entity resolution so parsing reads only the response; a
					// parser that rejects these features keeps its defaults.
					xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (SAXException e) {
					// parser does not support these features
				}
				app_version = new MobileApp();
				UpdateHandler myHandler = new UpdateHandler(app_version);
				xr.setContentHandler(myHandler);
				xr.parse(new InputSource(in));
				http.disconnect();
				// version must be an integer string. For example, installed 5 with remote "7"
				// gives message 0, while "1.2" throws NumberFormatException, which is caught and
				// gives message 1. A missing attribute leaves version null, which also gives
				// message 1.
				if(app_version.version != null && apk_info.versionCode < Integer.parseInt(app_version.version)){
					Message msg = handler.obtainMessage(0);
					msg.obj = app_version.download_url;
					Bundle b = new Bundle();
					b.putString("info", app_version.info);
					b.putString("adimage_uri", app_version.ad_image_uri);
					b.putString("must_update", app_version.must_update);
					msg.setData(b);
					handler.sendMessage(msg);
					// Returning here keeps the trailing sendEmptyMessage(1) from also firing.
					return;
				}else{
					Message msg = handler.obtainMessage(1); 
					Bundle b = new Bundle();
					b.putString("adimage_uri", app_version.ad_image_uri);
					msg.setData(b);
					handler.sendMessage(msg); 
					return;
				}
			}
		}  catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		// Reached after any caught exception or a null stream; this message 1 carries no bundle,
		// so the receiver gets no adimage_uri.
		handler.sendEmptyMessage(1); 
	}
	
	/**
	 * Runnable for the receiver of message 0 to start; it reads app_version.download_url, so it
	 * must run only after run() has parsed the file.
	 */
	class Install implements Runnable{
		@Override
		public void run() {
			try {
				install();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		private void install() throws IOException, MalformedURLException, FileNotFoundException{
			HttpURLConnection con_downloadapk = (HttpURLConnection) new URL(app_version.download_url).openConnection();
            con_downloadapk.connect();
            DataInputStream in_apk = new DataInputStream(con_downloadapk.getInputStream());
            String path = context.getCacheDir()+"/ddp.apk";
            FileOutputStream fOut = new FileOutputStream(path);
            byte[] buffer = new byte[8192];
            int length;
            // The loop ends when read returns -1 at end of stream; with a non-empty buffer, read
            // never returns 0.
            while ((length = in_apk.read(buffer)) > 0) {
                fOut.write(buffer, 0, length);
            }
            fOut.flush();
            fOut.close();
            in_apk.close();
            con_downloadapk.disconnect();
            // The downloaded file is kept only if its package name and signatures match the
            // installed app; otherwise it is deleted and nothing is launched.
            if (!isSignedLikeInstalledApp(path)) {
                new java.io.File(path).delete();
                return;
            }
            chmod("644", path);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK is needed because context is not required to be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.parse("file://" + path), "application/vnd.android.package-archive");
            context.startActivity(intent);
		}
	}
	
	/**
	 * Returns true only when the archive declares this package and its signature array equals the
	 * installed one element by element, in order; an unreadable archive, no signatures, or a
	 * missing installed package gives false.
	 */
	private boolean isSignedLikeInstalledApp(String path) {
		PackageManager pm = context.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo("com.lantalix.activity2", PackageManager.GET_SIGNATURES);
			return "com.lantalix.activity2".equals(archive.packageName)
					&& Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	/**
	 * Starts the chmod process without waiting for it or reading its output; only an exec failure
	 * is caught.
	 */
	public static void chmod(String permission, String path) {    
      try {    
          String command = "chmod " + permission + " " + path;    
          Runtime runtime = Runtime.getRuntime();    
          runtime.exec(command);    
      } catch (IOException e) {    
          e.printStackTrace();    
      }    
   }
		
	/**
	 * Tracks the current element with three string flags and appends text, because SAX may deliver
	 * one element's text across several characters() calls. Text is collected only while inside
	 * android_dpp_shop, and a businesses_dpp start clears that flag.
	 */
	class UpdateHandler extends DefaultHandler {
		MobileApp app_version;
		String app = "";
		String update = "";
		String ad_image_uri = "";
		public UpdateHandler(MobileApp app_version){
			this.app_version = app_version;
		}
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			if(app.equals("android_dpp_shop")&update.equals("update_info")){
				app_version.info += new String(ch, start, length);
			}
			if(app.equals("android_dpp_shop")&ad_image_uri.equals("startup_image")){
				app_version.ad_image_uri += new String(ch, start, length);
			}
			super.characters(ch, start, length);
		}

		@Override
		public void endDocument() throws SAXException {
			super.endDocument();
		}

		@Override
		public void endElement(String uri, String localName, String qName)throws SAXException {
			if("update_info".equals(localName)){
				update = "";
			}
			if ("android_dpp_shop".equals(localName)) {
				app = "";
			}
			if ("startup_image".equals(localName)) {
				ad_image_uri = "";
			}
			super.endElement(uri, localName, qName);
		}

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
		}

		@Override
		public void startElement(String arg0, String localName, String arg2,
				Attributes att) throws SAXException {
			if ("android_dpp_shop".equals(localName)) {
				app = "android_dpp_shop";
				// Attributes come only from the android_dpp_shop element; a missing attribute
				// gives null.
				app_version.download_url = att.getValue("download_url");
				app_version.version = att.getValue("version");
				app_version.version_num = att.getValue("version_num");
				app_version.must_update = att.getValue("must_update");
			}else if ("businesses_dpp".equals(localName)) {
				app = "";
			}
			if("update_info".equals(localName)){
				update = "update_info";
			}
			if("startup_image".equals(localName)){
				ad_image_uri = "startup_image";
			}
		}
	}
	
	/**
	 * info and ad_image_uri start as "" so that the += in characters() appends to an empty string
	 * instead of "null".
	 */
	class MobileApp{
		String download_url;
		String version;
		String version_num;
		String info = "";
		String ad_image_uri = "";
		String must_update="";
		public MobileApp(){}
		@Override
		public String toString() {
			return "download_url = "+download_url+";version = "+version+";version_num = "+version_num+";ad_image_uri = "+ad_image_uri;
		}
		
	}
	
	/**
	 * Returns null when the package is not found.
	 */
	private PackageInfo getApkInfo(){
		PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo("com.lantalix.activity2", PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageInfo;
	}
}
