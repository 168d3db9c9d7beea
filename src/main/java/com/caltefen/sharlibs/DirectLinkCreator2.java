/*
 * Builds a share dialog for one image. The constructor copies the image to a timestamped file and
 * registers itself with the DataUploaderNew singleton as its ISMS callback; show then lists
 * installed share targets from eight known packages in a four-column grid. Picking a messaging app
 * queues the copy for upload and waits for sms to receive the short link, which sendSms sends as
 * text; any other target receives the copied file directly through ACTION_SEND.
 */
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
	private static final String INSTAGRAM_PACKAGE="com.instagram.android";
	private static final String EMAIL_PACKAGE="com.android.email";
	private static final String GMAIL_PACKAGE="com.google.android.gm";
	private static final String SKYPE_PACKAGE="com.skype.raider";
	private static final String WHATSAPP_PACKAGE="com.whatsapp";
	private static final String TWITTER_PACKAGE="com.twitter.android";
	private static final String MMS_PACKAGE="com.android.mms";
	private static final String MOTOROLA_MESSAGING_PACKAGE="com.motorola.messaging";
	
	private static int m_getResponceFromUrlCount=0;
	/**
	 * Path of the timestamped copy; both the upload and the direct share use this copy, not the
	 * file passed in.
	 */
	String m_filePath;
	ProgressDialog pd;
	AlertDialog.Builder builder;
	DataUploaderNew uploader;
	/**
	 * m_itemList fixes the grid order and so the click positions; m_items maps package name to the
	 * same items for the duplicate check and for sendSms. setItems rebuilds both on each show.
	 */
	private ArrayList<ListItem> m_itemList;
	HashMap<String, ListItem> m_items;
	
	ListView listView;
	/**
	 * args[0] is the path of the image to share; an empty args array throws
	 * ArrayIndexOutOfBoundsException before the copy is made.
	 */
	public DirectLinkCreator2(Activity act, boolean withFacebook, String ... args) {
		m_token=act.getSharedPreferences(Const.DEFAULT_PREF_NAME, Activity.MODE_PRIVATE).getString("token", "");
		m_act = act;
		// share a timestamped copy of the image
		m_filePath = copyFile(new File(args[0]));
		// The uploader is initialised with this activity before getInstance, and setISMS makes
		// this object the receiver of the short link that sms handles.
		DataUploaderNew.initUploader(m_act);
		uploader = DataUploaderNew.getInstance();
		uploader.setISMS(this);
	}

	private String copyFile(File inFile){
		// The copy is named from the current time to the second, in the pattern
		// yyyy_MM_dd_HH_mm_ss plus .jpg, and sits in the source file's folder; two copies made in
		// the same second get the same name and the later one overwrites the earlier.
		SimpleDateFormat myDateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
		Date now = new Date();        
		String timestamp = myDateFormat.format(now);
		String imagename = timestamp+".jpg";
		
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

		// setItems must run before the adapter is set, because the adapter and the click handler
		// read m_itemList.
		setItems();
		final GridView gv = (GridView) inflater.inflate(R.layout.share_dialog, null);
        gv.setNumColumns(4);
        gv.setBackgroundDrawable(m_act.getResources().getDrawable(R.drawable.share_bg));
        gv.setAdapter(new ShareAdapter());      
        
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView<?> adapter, View v, int position, long id){
            	// The chooser closes before the chosen action starts.
            	dialog.dismiss();
            	ListItem item = m_itemList.get(position);
            	
            	// messaging apps get a link to the uploaded image instead of the file
            	if (item.packageName.equals(MMS_PACKAGE) || item.packageName.equals(MOTOROLA_MESSAGING_PACKAGE)){
            		// The copy is queued as an SMS upload; the short link comes back later through
            		// sms, which also closes pd.
            		uploader.putDatatoQueue(m_filePath, DataUploaderNew.SharingType.SMS, null, null, null, null);    
        			// An earlier progress dialog still showing is closed first so only one is on
        			// screen.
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
	                // The text names the site stored under DEFAULT_SITENAME_KEY followed by a
	                // slash; with no stored site it reads Posted using /.
	                i.putExtra(Intent.EXTRA_TEXT, "Posted using " + 
	                		m_act.getApplicationContext().getSharedPreferences(
	                				Const.DEFAULT_PREF_NAME, Activity.MODE_PRIVATE).getString(Const.DEFAULT_SITENAME_KEY, "") + "/");
	                // setPackage sends the intent straight to the chosen app instead of a system
	                // chooser.
	                i.setPackage(item.packageName);
	                m_act.startActivity(i);
            	}
            }
        });
        
        
		View view = inflater.inflate(R.layout.direct_link_dialog_title_2, null);
		view.setPadding(5,5,5,5);
		view.setBackgroundColor(m_act.getResources().getColor(android.R.color.white));

		builder = new AlertDialog.Builder(m_act);
        builder.setView(gv);
        builder.setCustomTitle(view);
        builder.setIcon(android.R.drawable.ic_menu_share);
        dialog = builder.create();  
        // Touching outside does not close the dialog; picking an item closes it in the click
        // handler.
        dialog.setCanceledOnTouchOutside(false);  
        dialog.show();
        
	}	
	/**
	 * One share target: its label, icon, package and activity class from the resolved activity;
	 * toString gives the label for logging.
	 */
	class ListItem {
		  public final String name;
		  public final Drawable icon;
		  public final String packageName;
		  public final String packageClassName;
		  public ListItem(String name, Drawable icon, String packageName, String packageClassName) {
		    this.name = name;
		    this.icon = icon;
		    this.packageName = packageName;
		    this.packageClassName = packageClassName;
		  }
		  @Override
		  public String toString() {
		    return name;
		  }
	}
	/**
	 * Feeds m_itemList to the grid, showing only each item's icon.
	 */
	class ShareAdapter extends BaseAdapter{
        public int getCount() {
            Log.d("DEBUG",""+m_itemList.size());
            return m_itemList.size();
        }
        
        public ListItem getItem(int position) {
            return m_itemList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }
        public View getView(final int position, View convertView,
                ViewGroup parent) {
            View v = convertView;
            LayoutInflater inflater= m_act.getLayoutInflater();
            ImageView iv = null;
            // A new view stores its ImageView as the tag so a recycled view can reuse it without
            // another lookup.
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
                        // A recycled view without that tag is replaced by one inflated from
                        // direct_link_dialog_item and tagged the same way.
                        v = inflater.inflate(R.layout.direct_link_dialog_item, parent, false);
                        iv = (ImageView)v.findViewById(R.id.share_dialog_item_icon);
                        v.setTag(iv);
                    }
                }
           
           
            iv.setImageDrawable(m_itemList.get(position).icon);
            return v;
        }
    }
	
	/**
	 * Asks the PackageManager for every activity accepting ACTION_SEND of any type, then keeps
	 * only those from the eight packages above. The map check keeps the first activity of each
	 * package, so a package with several share activities appears once, and grid order follows the
	 * order the query returns.
	 */
	private void setItems() {
		Intent shareIntent = new Intent(Intent.ACTION_SEND)
				.setType("*/*");
		PackageManager pm = m_act.getPackageManager();
		List<ResolveInfo> resInfos = pm.queryIntentActivities(shareIntent, 0);
		
		Iterator<ResolveInfo> it = resInfos.iterator();
		m_items = new HashMap<String, ListItem>();
		m_itemList = new ArrayList<ListItem>();
		while (it.hasNext()) {
			ResolveInfo resInfo = it.next();
			String packageName = resInfo.activityInfo.packageName;
			String packageClassName = resInfo.activityInfo.name;
			// Label and icon are loaded for every resolved activity, whether or not it is kept.
			CharSequence text = resInfo.loadLabel(pm);
			Drawable icon = resInfo.loadIcon(pm);
			Log.d("DEBUG", "ITEMS: " + packageName + " " + packageClassName + " " + text);
			if (packageName.equals(INSTAGRAM_PACKAGE) && !m_items.containsKey(INSTAGRAM_PACKAGE)){
				ListItem item = new ListItem(text.toString(), icon, packageName, packageClassName);
				m_items.put(packageName, item);
				m_itemList.add(item);
			}
			if (packageName.equals(EMAIL_PACKAGE) && !m_items.containsKey(EMAIL_PACKAGE)){
				ListItem item = new ListItem(text.toString(), icon, packageName, packageClassName);
				m_items.put(packageName, item);
				m_itemList.add(item);
			}
			if (packageName.equals(GMAIL_PACKAGE) && !m_items.containsKey(GMAIL_PACKAGE)){
				ListItem item = new ListItem(text.toString(), icon, packageName, packageClassName);
				m_items.put(packageName, item);
				m_itemList.add(item);
			}
			if (packageName.equals(SKYPE_PACKAGE) && !m_items.containsKey(SKYPE_PACKAGE)){
				ListItem item = new ListItem(text.toString(), icon, packageName, packageClassName);
				m_items.put(packageName, item);
				m_itemList.add(item);
			}
			if (packageName.equals(WHATSAPP_PACKAGE) && !m_items.containsKey(WHATSAPP_PACKAGE)){
				ListItem item = new ListItem(text.toString(), icon, packageName, packageClassName);
				m_items.put(packageName, item);
				m_itemList.add(item);
			}
			if (packageName.equals(TWITTER_PACKAGE) && !m_items.containsKey(TWITTER_PACKAGE)){
				ListItem item = new ListItem(text.toString(), icon, packageName, packageClassName);
				m_items.put(packageName, item);
				m_itemList.add(item);
			}
			if (packageName.equals(MMS_PACKAGE) && !m_items.containsKey(MMS_PACKAGE)){
				ListItem item = new ListItem(text.toString(), icon, packageName, packageClassName);
				m_items.put(packageName, item);
				m_itemList.add(item);
			}
			if (packageName.equals(MOTOROLA_MESSAGING_PACKAGE) && !m_items.containsKey(MOTOROLA_MESSAGING_PACKAGE)){
				ListItem item = new ListItem(text.toString(), icon, packageName, packageClassName);
				m_items.put(packageName, item);
				m_itemList.add(item);
			}
		}
		Log.d("DEBUG", m_itemList.toString());	
	}

	/**
	 * Called through the ISMS interface with the short link; closes the progress dialog shown
	 * after a messaging pick.
	 */
	@Override
	public void sms(String shrtUrl) {
		if (pd !=null) pd.dismiss();
		sendSms(shrtUrl);
	}
	/**
	 * Sends the link as plain text, preferring the MMS package over the Motorola one; if setItems
	 * found neither, no activity is started.
	 */
	private void sendSms(String link) {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(android.content.Intent.EXTRA_TEXT, "Check out new photo - "+link);
		if (m_items.containsKey(MMS_PACKAGE)){
			ListItem item = m_items.get(MMS_PACKAGE);
        	i.setPackage(item.packageName);
			m_act.startActivity(i);
		}else if (m_items.containsKey(MOTOROLA_MESSAGING_PACKAGE)){
			ListItem item = m_items.get(MOTOROLA_MESSAGING_PACKAGE);
        	i.setPackage(item.packageName);
			m_act.startActivity(i);
		}
	}
	
}
