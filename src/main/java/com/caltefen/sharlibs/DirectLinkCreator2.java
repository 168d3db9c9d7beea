package com.caltefen.sharlibs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class DirectLinkCreator2 implements DataUploaderNew.ISMS {
	static final int ICON_SIZE=25;
	String m_token;
	Activity m_act;
	AlertDialog dialog;
	private static final String PACKAGE_CLASSNAME_1="com.instagram.android";
	private static final String PACKAGE_CLASSNAME_2="com.android.email";
	private static final String PACKAGE_CLASSNAME_3="com.google.android.gm";
	private static final String PACKAGE_CLASSNAME_4="com.skype.raider";
	private static final String PACKAGE_CLASSNAME_5="com.whatsapp";
	private static final String PACKAGE_CLASSNAME_6="com.twitter.android";
	private static final String PACKAGE_CLASSNAME_7="com.android.mms";
	private static final String PACKAGE_CLASSNAME_8="com.motorola.messaging";
	
	private static int m_getResponceFromUrlCount=0;
	String m_filePath;
	ProgressDialog pd;
	AlertDialog.Builder builder;
	DataUploaderNew uploader;
	private ArrayList<ListItem> m_items1;
	HashMap<String, ListItem> m_items;
	
	ListView listView;
	public DirectLinkCreator2(Activity act, boolean withFacebook, String ... args) {
		m_token=act.getSharedPreferences(Const.DEFAULT_PREF_NAME, Activity.MODE_PRIVATE).getString("token", "");
		m_act = act;
		// share a timestamped copy of the image
		m_filePath = copyFile(new File(args[0]));
		DataUploaderNew.initUploader(m_act);
		uploader = DataUploaderNew.getInstance();
		uploader.setISMS(this);
	}

	private String copyFile(File inFile){
		SimpleDateFormat myDateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
		Date now = new Date();        
		String path = myDateFormat.format(now);
		String imagename = path+".jpg";
		
		File out = new File(inFile.getParent(), imagename);
		
		try {
			out.createNewFile();
			InputStream in = new FileInputStream(inFile);		        
			OutputStream fOut = new FileOutputStream(out);

			byte[] buf = new byte[1024];
	        int len;
	        while ((len = in.read(buf)) != -1){
	            fOut.write(buf, 0, len);
	        }
	        in.close();
	        fOut.flush();
			fOut.close();		        
		} catch (FileNotFoundException e) {
			Log.e("tag", e.getMessage());
		}
		catch (Exception e) {
			Log.e("tag", e.getMessage());
		}
		return out.getAbsolutePath();
	}
	public void show() {
		LayoutInflater inflater = m_act.getLayoutInflater();		

		setItems();
		final GridView gv = (GridView) inflater.inflate(R.layout.share_dialog, null);
        gv.setNumColumns(4);
        gv.setBackgroundDrawable(m_act.getResources().getDrawable(R.drawable.share_bg));
        gv.setAdapter(new ShareAdapter());      
        
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView<?> adapter, View v, int position, long id){
            	dialog.dismiss();
            	ListItem item = m_items1.get(position);
            	
            	// messaging apps get a link to the uploaded image instead of the file
            	if (item.context.equals("com.android.mms") || item.context.equals("com.motorola.messaging")){
            		uploader.putDatatoQueue(m_filePath, DataUploaderNew.SharingType.SMS, null, null, null, null);    
        			if (pd !=null && pd.isShowing()){
        				pd.dismiss();
        			}
        			pd = new ProgressDialog(m_act);
					pd.setTitle("Getting link...");
					pd.show();
	            	
            	} else {
	                Intent i = new Intent(Intent.ACTION_SEND);
	                i.setType("image/jpeg");
	                i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(m_filePath)));
	                i.putExtra(Intent.EXTRA_TEXT, "Posted using " + 
	                		m_act.getApplicationContext().getSharedPreferences(
	                				Const.DEFAULT_PREF_NAME, Activity.MODE_PRIVATE).getString(Const.DEFAULT_SITENAME_KEY, "") + "/");
	                i.setPackage(item.context);
	                m_act.startActivity(i);
            	}
            }
        });
        
        
        LayoutInflater inflater1 = m_act.getLayoutInflater();
		View view = (View) inflater1.inflate(R.layout.direct_link_dialog_title_2, null);
		view.setPadding(5,5,5,5);
		view.setBackgroundColor(m_act.getResources().getColor(android.R.color.white));

		builder = new AlertDialog.Builder(m_act);
        builder.setView(gv);
        builder.setCustomTitle(view);
        builder.setIcon(android.R.drawable.ic_menu_share);
        dialog = builder.create();  
        dialog.setCanceledOnTouchOutside(false);  
        dialog.show();
        
	}	
	class ListItem {
		  public final String name;
		  public final Drawable icon;
		  public final String context;
		  public final String packageClassName;
		  public ListItem(String text, Drawable name, String c, String packName) {
		    this.name = text;
		    this.icon = name;
		    this.context = c;
		    this.packageClassName = packName;
		  }
		  @Override
		  public String toString() {
		    return name;
		  }
	}
	class ShareAdapter extends BaseAdapter{
        public int getCount() {
            Log.d("DEBUG",""+m_items1.size());
            return m_items1.size();
        }
        
        public ListItem getItem(int position) {
            return m_items1.get(position);
        }

        public long getItemId(int position) {
            return position;
        }
        public View getView(final int position, View convertView,
                ViewGroup parent) {
            View v = convertView;
            LayoutInflater inflater= m_act.getLayoutInflater();
            ImageView iv = null;
            if (v == null)
                {
                    v = inflater.inflate(R.layout.share_dialog_item, parent, false);
                    iv = (ImageView)v.findViewById(R.id.share_dialog_item_icon);
                    v.setTag(iv);
                }
                 
                else{
                    if (v.getTag()!=null){
                        iv = (ImageView)v.getTag();
                    }else{
                        v = inflater.inflate(R.layout.direct_link_dialog_item, parent, false);
                        iv = (ImageView)v.findViewById(R.id.share_dialog_item_icon);
                        v.setTag(iv);
                    }
                }
           
           
            iv.setImageDrawable(m_items1.get(position).icon);
            return v;
        }
    }
	
	private void setItems() {
		Intent emailIntent = new Intent(Intent.ACTION_SEND)
				.setType("*/*");
		PackageManager pm = m_act.getPackageManager();
		List<ResolveInfo> resInfos = pm.queryIntentActivities(emailIntent, 0);
		
		Iterator<ResolveInfo> it = resInfos.iterator();
		m_items = new HashMap<String, ListItem>();
		m_items1 = new ArrayList<ListItem>();
		while (it.hasNext()) {
			ResolveInfo resInfo = it.next();
			String packageName = resInfo.activityInfo.packageName;
			String packageClassName = resInfo.activityInfo.name;
			CharSequence text = resInfo.loadLabel(pm);
			Drawable icon = resInfo.loadIcon(pm);
			Log.d("DEBUG", "ITEMS: " + packageName + " " + packageClassName + " " + text);
			if (packageName.equals(PACKAGE_CLASSNAME_1) && !m_items.containsKey(PACKAGE_CLASSNAME_1)){
				ListItem item = new ListItem(text.toString(), icon, packageName, packageClassName);
				m_items.put(packageName, item);
				m_items1.add(item);
			}
			if (packageName.equals(PACKAGE_CLASSNAME_2) && !m_items.containsKey(PACKAGE_CLASSNAME_2)){
				ListItem item = new ListItem(text.toString(), icon, packageName, packageClassName);
				m_items.put(packageName, item);
				m_items1.add(item);
			}
			if (packageName.equals(PACKAGE_CLASSNAME_3) && !m_items.containsKey(PACKAGE_CLASSNAME_3)){
				ListItem item = new ListItem(text.toString(), icon, packageName, packageClassName);
				m_items.put(packageName, item);
				m_items1.add(item);
			}
			if (packageName.equals(PACKAGE_CLASSNAME_4) && !m_items.containsKey(PACKAGE_CLASSNAME_4)){
				ListItem item = new ListItem(text.toString(), icon, packageName, packageClassName);
				m_items.put(packageName, item);
				m_items1.add(item);
			}
			if (packageName.equals(PACKAGE_CLASSNAME_5) && !m_items.containsKey(PACKAGE_CLASSNAME_5)){
				ListItem item = new ListItem(text.toString(), icon, packageName, packageClassName);
				m_items.put(packageName, item);
				m_items1.add(item);
			}
			if (packageName.equals(PACKAGE_CLASSNAME_6) && !m_items.containsKey(PACKAGE_CLASSNAME_6)){
				ListItem item = new ListItem(text.toString(), icon, packageName, packageClassName);
				m_items.put(packageName, item);
				m_items1.add(item);
			}
			if (packageName.equals(PACKAGE_CLASSNAME_7) && !m_items.containsKey(PACKAGE_CLASSNAME_7)){
				ListItem item = new ListItem(text.toString(), icon, packageName, packageClassName);
				m_items.put(packageName, item);
				m_items1.add(item);
			}
			if (packageName.equals(PACKAGE_CLASSNAME_8) && !m_items.containsKey(PACKAGE_CLASSNAME_8)){
				ListItem item = new ListItem(text.toString(), icon, packageName, packageClassName);
				m_items.put(packageName, item);
				m_items1.add(item);
			}
		}
		Log.d("DEBUG", m_items1.toString());	
	}

	@Override
	public void sms(String shrtUrl) {
		if (pd !=null) pd.dismiss();
		sendSms(shrtUrl);
	}
	private void sendSms(String link) {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(android.content.Intent.EXTRA_TEXT, "Check out new photo - "+link);
		if (m_items.containsKey(PACKAGE_CLASSNAME_7)){
			ListItem item = m_items.get(PACKAGE_CLASSNAME_7);
        	i.setPackage(item.context);
			m_act.startActivity(i);
		}else if (m_items.containsKey(PACKAGE_CLASSNAME_8)){
			ListItem item = m_items.get(PACKAGE_CLASSNAME_8);
        	i.setPackage(item.context);
			m_act.startActivity(i);
		}
	}
	
}
