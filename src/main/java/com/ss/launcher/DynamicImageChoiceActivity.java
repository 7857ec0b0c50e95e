/*
 * Lists the dynamic-image files in the icon or image directory, chosen by the pickIcon extra, and
 * either returns the tapped file's name or, in manage mode, lets several be ticked and deleted
 * together. Thumbnails load lazily: getView binds only drawables already in the thumbnails cache
 * and schedules onUpdateThumbnails, which loads one missing thumbnail per pass. The files list,
 * the thumbnails cache and the selections are shared by the adapter, the runnable and the delete
 * and edit paths. Creating and editing go through DynamicImageEditActivity, and their results are
 * written to disk and picked up by rebuilding the list.
 */
package com.ss.launcher;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ss.iconpack.PickIconActivity;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class DynamicImageChoiceActivity extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,View.OnClickListener{
	/**
	 * Set whenever a file is deleted or replaced, so that onDestroy refreshes the launcher's
	 * images once instead of on each change.
	 */
	private boolean imagesChanged;
	protected ArrayAdapter<File> adapter;
	/**
	 * Absolute paths ticked in manage mode; saved in the instance state so the ticks survive
	 * recreation.
	 */
	private ArrayList<String> selections;
	private boolean pickIcon;
	private boolean manageMode;
	private ListView listView;
	private ArrayList<File> files;
	/**
	 * Position whose popup menu was opened; read later by the menu listener and by the edit
	 * result, so it is also saved in the instance state.
	 */
	private int longClickedPosition;
	private Handler handler=new Handler();
	/**
	 * Keyed by absolute path; a value may be null when loading failed, which is why onDestroy
	 * checks before recycling.
	 */
	private HashMap<String, DynamicDrawable> thumbnails=new HashMap<String,DynamicDrawable>();
	
	/**
	 * Each run handles at most one row: the first visible row whose ImageView has no drawable. It
	 * fills that row, fades it in with the animation kept in the row's tag, then reposts itself
	 * and stops. When no row is left without a drawable it does not repost, which ends the chain.
	 */
	private Runnable onUpdateThumbnails=new Runnable(){
		@Override
		public void run(){
			// Drops any pending copy so only one chain is queued at a time.
			handler.removeCallbacks(onUpdateThumbnails);
			for(int i=0;i<listView.getChildCount();i++){
				View v=listView.getChildAt(i);
				// Child index is relative to the first visible row, e.g. first visible position 10
				// and child 2 gives files[12].
				File file=files.get(listView.getFirstVisiblePosition()+i);
				ImageView imageView=(ImageView)v.findViewById(R.id.image);
				TextView t2=(TextView)v.findViewById(R.id.text2);
				
				// Rows that already have a drawable are skipped, including failed ones given the
				// transparent image below.
				if(imageView.getDrawable()!=null)continue;
				
				DynamicDrawable bd=thumbnails.get(file.getAbsolutePath());
				if(bd==null){
					int size=U.PixelFromDP(85);
					bd=(DynamicDrawable)T.loadDrawable(file.getAbsolutePath(), size, size, pickIcon);
					thumbnails.put(file.getAbsolutePath(), bd);
				}
				
				if(bd==null){
					imageView.setImageResource(R.drawable.transparent);
					imageView.clearAnimation();
					t2.setText(R.string.unknown);
				}
				else{
					imageView.setImageDrawable(bd);
					imageView.startAnimation((Animation)v.getTag());
					t2.setText(bd.getTypeDisplayName(getApplicationContext()));
				}
				handler.post(onUpdateThumbnails);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dynamic_image_choice_activity);

		if(savedInstanceState==null){
			selections=new ArrayList<String>();
			longClickedPosition=0;
		}
		else{
			selections=savedInstanceState.getStringArrayList("selections");
			longClickedPosition=savedInstanceState.getInt("longClickedPosition");
		}
		pickIcon=getIntent().getBooleanExtra("pickIcon", false);
		manageMode=getIntent().getBooleanExtra("manageMode", false);

		listView=(ListView)findViewById(R.id.list);
		listView.setVerticalFadingEdgeEnabled(true);
		listView.setCacheColorHint(0);

		imagesChanged=false;
		adapter=getAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		// In manage mode the clear button becomes Remove and stays disabled until something is
		// ticked.
		if(manageMode){
			Button btn=(Button)findViewById(R.id.btnClearChoice);
			btn.setText(R.string.remove);
			btn.setEnabled(false);
		}

		findViewById(R.id.btnClearChoice).setOnClickListener(this);
		findViewById(R.id.btnCreate).setOnClickListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState){
		outState.putStringArrayList("selections", selections);
		outState.putInt("longClickedPosition", longClickedPosition);
		super.onSaveInstanceState(outState);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onDestroy(){
		// Cancel pending thumbnail work before the views and drawables it touches are torn down.
		handler.removeCallbacks(onUpdateThumbnails);
		// need to release drawable from imageview
		int count=listView.getChildCount();
		for(int i=0;i<count;i++){
			ImageView imageView=(ImageView)listView.getChildAt(i).findViewById(R.id.image);
			imageView.setImageDrawable(null);
		}

		for(Map.Entry<String, DynamicDrawable> e:thumbnails.entrySet())
			if(e.getValue()!=null)U.recycle(e.getValue());
		thumbnails.clear();

		// Only when files changed, refresh every image in the launcher so the removed or edited
		// files are no longer shown.
		if(imagesChanged){
			SsLauncher root=(SsLauncher)getApplication();
			SsLauncherActivity.refreshAllImages(root);			
		}
		super.onDestroy();
	}

	@Override
	protected void onStart(){
		// Dynamic drawables update only while the activity is visible; onStop turns this off
		// again.
		DynamicDrawable.setUpdateOn(this, handler);
		super.onStart();
	}

	@Override
	protected void onStop(){
		DynamicDrawable.setUpdateOff(handler);
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		switch(requestCode){
		case R.string.edit:
			// The old file is deleted only after the editor returns OK; it is found through
			// longClickedPosition, and its cache entry is dropped so a stale drawable is not
			// reused.
			if(resultCode!=RESULT_OK)return;
			File file=(File)listView.getItemAtPosition(longClickedPosition);
			thumbnails.remove(file.getAbsolutePath());
			file.delete();
			imagesChanged=true;
			// the edited image is saved as a new file below

		case R.string.btnCreate:
			if(resultCode!=RESULT_OK)return;

			// The new file's name is the returned title plus the extension, placed in the icon or
			// image directory.
			String title=data.getStringExtra("title");
			String str=data.getStringExtra("data");
			String name=T.makePath(pickIcon?T.getIconDir():T.getImageDir(),
					title+DynamicDrawable.EXT);
			File f=U.getAvailableFileWithName(name);

			FileOutputStream fos;
			try{
				fos=new FileOutputStream(f);
				U.saveData(fos, str);

				// Rebuilding from disk puts the new file in its sorted place.
				updateList();
				adapter.notifyDataSetChanged();
			}
			catch(FileNotFoundException e){
				SsLauncherActivity.showToast(R.string.msg06, Toast.LENGTH_LONG);
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onClick(View v){
		int id=v.getId();
		if(id==R.id.btnClearChoice){
			if(manageMode){
				// Each ticked file is deleted and its cache entry dropped; selections is then
				// emptied so the button goes back to disabled.
				for(String selection:selections){
					File file=new File(selection);
					file.delete();
					thumbnails.remove(file.getAbsolutePath());
				}
				selections.clear();
				imagesChanged=true;
				updateList();
				adapter.notifyDataSetChanged();
				findViewById(R.id.btnClearChoice).setEnabled(false);
			}
			else{
				// Outside manage mode this button returns an empty "choice" with RESULT_OK.
				Bundle bundle=new Bundle();
				Intent intent=new Intent();
				bundle.putString("choice", "");
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				finish();
			}
		}
		else if(id==R.id.btnCreate){
			Intent intent=new Intent(this,DynamicImageEditActivity.class);
			intent.putExtra("pickIcon", pickIcon);
			startActivityForResult(intent, R.string.btnCreate);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id){
		File file=files.get(position);

		if(manageMode){
			String filePath=file.getAbsolutePath();
			CheckBox chck=(CheckBox)view.findViewById(R.id.check);
			// Toggles the path in selections; Remove stays enabled while at least one path is
			// ticked.
			if(selections.contains(filePath)){
				selections.remove(filePath);
				chck.setChecked(false);
			}
			else{
				selections.add(filePath);
				chck.setChecked(true);
			}
			findViewById(R.id.btnClearChoice).setEnabled(selections.size()>0);
		}
		else{
			// when the item is out-of-list, launch an icon pick activity
			if(file==null){
				Intent intent=new Intent(this,PickIconActivity.class);
				startActivityForResult(intent, R.string.l_ip_pick_icon);
			}
			else{
				Bundle bundle=new Bundle();
				Intent intent=new Intent();
				// Only the file name is returned, not the full path.
				bundle.putString("choice", adapter.getItem(position).getName());
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id){
		// A long press opens the menu only for a non-null entry and is always reported as handled.
		if(files.get(position)!=null){
			longClickedPosition=position;
			showPopupMenu(view);
		}
		return true;
	}

	private void showPopupMenu(View view){
		final View.OnClickListener menuListener=new View.OnClickListener(){

			@SuppressLint("ShowToast")
			@Override
			public void onClick(View menu){
				// The file is looked up again from the stored position when the menu item is
				// clicked.
				File file=(File)listView.getItemAtPosition(longClickedPosition);
				switch(menu.getId()){
				case R.id.menuRemove:
					if(!file.delete()){
						Toast.makeText(DynamicImageChoiceActivity.this, R.string.msg15, Toast.LENGTH_LONG).show();
					}
					else{
						thumbnails.remove(file.getAbsolutePath());
						imagesChanged=true;
						updateList();
						adapter.notifyDataSetChanged();
					}
					break;

				case R.id.menuEdit:
					Intent intent=new Intent(DynamicImageChoiceActivity.this,DynamicImageEditActivity.class);
					intent.putExtra("pickIcon", pickIcon);
					// The title passed to the editor is the name up to its last dot.
					intent.putExtra("title",file.getName().substring(0, file.getName().lastIndexOf('.')));
					try{
						// If the file cannot be opened, the editor is started without the "data"
						// extra.
						intent.putExtra("data",U.loadData(new FileInputStream(file)).toString()); 
					}
					catch(FileNotFoundException e){}
					startActivityForResult(intent, R.string.edit);
					break;
				}
				// The popup is closed after either menu item.
				PopupMenu.dismiss();
			}
		};

		ViewGroup stuff=(ViewGroup)View.inflate(this, R.layout.dynamic_image_choice_popup_menu, null);

		PopupMenu.show(this, stuff, view, menuListener, U.getScreenRectOf(listView), listView.getScrollY()-listView.getTop());
	}

	@Override
	public void onBackPressed(){
		// Back first closes an open popup; it leaves the activity only when no popup was showing.
		if(!PopupMenu.dismiss()){
			super.onBackPressed();
		}
	}

	/**
	 * Clears and refills the same files list the adapter wraps, so callers must call
	 * notifyDataSetChanged afterwards. The list stays empty when the directory path is null,
	 * missing or not a directory.
	 */
	private void updateList(){
		handler.removeCallbacks(onUpdateThumbnails);

		files.clear();
		String rootPath=pickIcon?T.getIconDir():T.getImageDir();
		
		if(rootPath!=null){
			File root=new File(rootPath);
			if(root.exists()&&root.isDirectory()){
				File[] list=root.listFiles(new FileFilter(){
					public boolean accept(File pathname){
						return pathname.getName().endsWith(DynamicDrawable.EXT);
					}
				});
				if(list!=null){
					// Names are compared with a Collator for the current locale, so the order
					// follows that locale's rules rather than raw character codes.
					final Collator collator=Collator.getInstance(SsLauncher.getCurrentLocale());
					Arrays.sort(list,new Comparator<File>(){
						@Override
						public int compare(File lhs, File rhs){
							return collator.compare(lhs.getName(), rhs.getName());
						}
					});
					
					for(File file:list)files.add(file);
				}
			}
		}
	}

	/**
	 * Creates files before the first updateList call; every later updateList reuses this same
	 * list.
	 */
	private ArrayAdapter<File> getAdapter(){
		files=new ArrayList<File>();
		updateList();

		return new ArrayAdapter<File>(this, android.R.layout.simple_gallery_item, files){

			@SuppressLint("CutPasteId")
			@Override
			public View getView(int position, View convertView, ViewGroup parent){
				// Each bind cancels the pending pass and schedules a new one 300 ms later, so
				// loading waits until binding or scrolling has stopped for that long.
				handler.removeCallbacks(onUpdateThumbnails);
				
				// New rows are set up once: a check pattern background, thumbnail size when
				// picking icons, and the fade-in animation stored as the tag for the runnable.
				if(convertView==null){
					convertView=View.inflate(getContext().getApplicationContext(), R.layout.dynamic_image_choice_item, null);
					
					View image=convertView.findViewById(R.id.image);
					image.setBackgroundResource(R.drawable.l_cp_check_repeat);

					if(pickIcon){
						ViewGroup.LayoutParams params=image.getLayoutParams();
						params.width=params.height=C.DEFAULT_THUMBNAIL_SIZE();
						((ViewGroup)convertView).updateViewLayout(image, params);
					}
					
					AlphaAnimation ani=new AlphaAnimation(0,1);
					ani.setDuration(300);
					convertView.setTag(ani);
				}

				File file=getItem(position);
				CheckBox chck=(CheckBox)convertView.findViewById(R.id.check);
				if(manageMode){
					chck.setVisibility(View.VISIBLE);
					chck.setChecked(selections.contains(file.getAbsolutePath()));
				}
				else chck.setVisibility(View.INVISIBLE);

				ImageView imageView=(ImageView)convertView.findViewById(R.id.image);
				if(pickIcon)imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				else imageView.setScaleType(ImageView.ScaleType.FIT_XY);

				DynamicDrawable bd=thumbnails.get(file.getAbsolutePath());
				TextView t2=(TextView)convertView.findViewById(R.id.text2);
				// Only cached thumbnails are bound here; clearing the drawable marks the row for
				// the runnable to load.
				if(bd==null){
					//if the image is not in the thumbnails
					imageView.setImageDrawable(null);
					t2.setText("");
				}
				else{
					imageView.setImageDrawable(bd);
					t2.setText(bd.getTypeDisplayName(getApplicationContext()));
				}

				handler.postDelayed(onUpdateThumbnails, 300);
				
				TextView text1=(TextView)convertView.findViewById(R.id.text1);
				// The label is the file name without the part from its last dot.
				text1.setText(file.getName().substring(0, file.getName().lastIndexOf('.')));

				return convertView;
			}
		};
	}
}
