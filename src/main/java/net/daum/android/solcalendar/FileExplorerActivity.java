/*
 * Lets the user browse device storage, check a file and return the checked items to the caller as
 * a parcelable list under KEY_DATA. A virtual root lists the sdCard and externalSdCard locations
 * found by ExternalStorageUtils. getDir rebuilds the shared items list for a path, and the adapter
 * built on that same list redraws after notifyDataSetChanged. currentPath and parentPath track the
 * position, so back climbs one level at a time until the virtual root, where it leaves. Tapping a
 * file leaves only that file checked, and the action bar's attach action collects the checked
 * items and finishes.
 */
package net.daum.android.solcalendar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;

import net.daum.android.solcalendar.actionbar.ActionBar;
import net.daum.android.solcalendar.actionbar.FileExplorerActionBar;
import net.daum.android.solcalendar.app.BaseCalendarActivity;
import net.daum.android.solcalendar.file.FileItem;
import net.daum.android.solcalendar.util.DStringUtils;
import net.daum.android.solcalendar.util.ExternalStorageUtils;
import net.daum.android.solcalendar.util.FileUtils;
import net.daum.android.solcalendar.util.PreferenceUtils;

import org.apache.commons.lang.ArrayUtils;

public class FileExplorerActivity extends BaseCalendarActivity implements AdapterView.OnItemClickListener, ActionBar.OnActionBarEventListener {

	public static final String KEY_DATA = "fileList";
	public static final String KEY_TYPE = "type";
	public static final String KEY_START_PATH = "start_path";
	public static final String KEY_ALLOW_ONLY_FILE_EXTENSION = "allow_file_ext";
	/**
	 * Sentinel compared against by getDir, setCurrentPath and onBackPressed; it is never opened as
	 * a real path.
	 */
	private static final String VIRTUAL_ROOT = "$$VIRTUAL_ROOT$$";
	private static final String VIRTUAL_ROOT_DISPLAY_NAME = "storage";
	public static final int TYPE_DIR = 0x1;
	public static final int TYPE_FILE = 0x2;

	/**
	 * Request code openFileExplorer passes to startActivityForResult, so the caller matches it in
	 * onActivityResult.
	 */
	public static final int REQUEST_FILE_EXPLORER = 999;

	public static final int MAX_ATTACH_FILES = 50;

	private ListView listView;
	private BaseAdapter adapter;

	/**
	 * The same list instance is handed to FileExplorerAdapter and is never reassigned, so clearing
	 * and refilling it here changes what the list shows once notifyDataSetChanged runs.
	 */
	private ArrayList<FileItem> items;

	private TextView mPathLabel;

	private String currentPath;
	/**
	 * Set by getDir to the target of the "../" row; it keeps its old value when getDir is given a
	 * path that does not exist.
	 */
	private String parentPath;
	/**
	 * Null or empty means every file is listed; otherwise only files whose extension matches an
	 * entry, ignoring case.
	 */
	private String[] mAllowFileExtensions = null;

	/**
	 * Resolved when the activity is constructed; either storage may be missing and come back null,
	 * which getDir and setCurrentPath check before use.
	 */
	private Map<String, File> externalLocations = ExternalStorageUtils.getAllStorageLocations();
	private File sdCard = externalLocations.get("sdCard");
	private File externalSdCard = externalLocations.get("externalSdCard");

	private ActionBar mActionBar = null;

	/**
	 * Compares names lowercased in the default locale, so "Alpha.txt" sorts before "beta.txt" even
	 * though 'A' and 'b' differ in case.
	 */
	private Comparator<File> fileComparator = new Comparator<File>() { // 정렬
		@Override
		public int compare(File srcFile, File destFile) {
			return String.valueOf(srcFile.getName().toLowerCase(Locale.getDefault())).compareTo(
					destFile.getName().toLowerCase(Locale.getDefault()));
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_explorer);

		listView = (ListView)findViewById(R.id.file_explorer_list);
		items = new ArrayList<FileItem>();
		adapter = new FileExplorerAdapter(getApplicationContext(), items);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		mPathLabel = (TextView) findViewById(R.id.path_label);

		mAllowFileExtensions = getIntent().getStringArrayExtra(KEY_ALLOW_ONLY_FILE_EXTENSION);

		String startPath = getIntent().getStringExtra(KEY_START_PATH);
		String downloadPath = getDownloadPath();
		
		// Start location: KEY_START_PATH if set, else the saved download path, else the virtual
		// root. openFileExplorer always passes a null start path, so launches through it begin at
		// the download path.
		if (!DStringUtils.isEmpty(startPath))
		{
			
		    File f = new File(startPath);
		    // An unwritable start path goes straight to the virtual root; the download path is not
		    // tried as a second choice.
		    if ( f.canWrite()) {
		    	getDir(startPath);
		    } else {
		    	getDir(VIRTUAL_ROOT);
		    }
		   
		} 
			
		else if (!DStringUtils.isEmpty(downloadPath)) {
			
			File f = new File(downloadPath);
			if ( f !=null && f.canWrite())
			{
				getDir(downloadPath);
			}
			else
			{
				getDir(VIRTUAL_ROOT);
			}
		} else {
			getDir(VIRTUAL_ROOT);
		}

		// The action bar is registered here and unregistered in onDestroy; its events arrive in
		// onAction.
		mActionBar = new FileExplorerActionBar(this);
		mActionBar.setOnActionBarEventListener(this);
		getActionBarController().registActionBar(mActionBar);
	}

	protected void onDestroy() {
		getActionBarController().unRegistActionBar(mActionBar);
		super.onDestroy();
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		 FileItem fileItem = (FileItem) parent.getAdapter().getItem(position);

		 if (fileItem.isDirectory()) {
		     getDir(fileItem.getPath());
		 } else {
		     checkFile(fileItem);
		 }
	}

	@Override
	public void onBackPressed() {
		// parentPath is the value the last getDir stored, so each press climbs one level; only at
		// the virtual root does back leave the activity.
		if (currentPath.equals(VIRTUAL_ROOT)) {
			super.onBackPressed();
		} else {
			getDir(parentPath);
		}
	}

	@Override
	public void onAction(int actionType, Object... arguments) {
	    // Action 1 returns the checked files; action 4 closes at once through the default back
	    // handling, skipping the directory climb.
	    if (actionType == 1) {
	        attach();
	    } else if (actionType == 4) {
	        super.onBackPressed();
	    }
	}

	/**
	 * Returns true when no filter is set; otherwise true only when FileUtils.getFileExtension of
	 * the name equals some filter entry ignoring case, and false when none match.
	 */
	private boolean isAllowedFileExtension(File targetFile) {
	    boolean allowed = true;
		boolean allowFilteringRequested = mAllowFileExtensions != null && mAllowFileExtensions.length > 0;
		if (allowFilteringRequested) {
			for (String ext : mAllowFileExtensions) {
				if (ext.equalsIgnoreCase(FileUtils.getFileExtension(targetFile.getName()))) {
				    return allowed;
				}
			}
			allowed = false;
		}
		return allowed;
	}

	/**
	 * If the list is empty nothing is set before finish, so the caller keeps the default cancelled
	 * result. Otherwise RESULT_OK is returned even when nothing is checked, with an empty list.
	 * The launching intent is reused, so the caller's own extras come back with the result.
	 */
	private void attach() {
		if (items.size() > 0) {
		    ArrayList<FileItem> attachList = new ArrayList<FileItem>();
		    for (FileItem item : items) {
		        if (item.isChecked()) {
		            attachList.add(item);
		        }
		    }

		    Intent intent = getIntent();
		    intent.putParcelableArrayListExtra(KEY_DATA, attachList);

		    setResult(RESULT_OK, intent);
		}
        finish();
	}

	/**
	 * Single choice: every other checked item is cleared first. Tapping a file that is already
	 * checked leaves it checked rather than toggling it.
	 */
	private void checkFile(FileItem fileItem) {
		for (FileItem item : items) {
			if (!fileItem.equals(item)) {
			    if (item.isChecked()) {
			        item.setChecked(false);
    			}
			}
		}

		if (!fileItem.isChecked()) {
			fileItem.setChecked(true);
		}

		adapter.notifyDataSetChanged();
	}

	/**
	 * Clears the list and updates the path label first, then fills the list either with the
	 * storage roots or with the directory's contents. A missing directory leaves the list empty.
	 */
	private void getDir(String dirPath) {
		items.clear();

		setCurrentPath(dirPath);

		if (dirPath.equalsIgnoreCase(VIRTUAL_ROOT)) {									/* Virtual Root */
			if (sdCard != null) {
				items.add(new FileItem(sdCard.getName(), sdCard.getAbsolutePath()));
			}
			if (externalSdCard != null) {
				FileItem item = new FileItem(externalSdCard.getName(), externalSdCard.getAbsolutePath());
				items.add(item);
			}

			adapter.notifyDataSetChanged();
			return;
		}

		File f = new File(dirPath);

		if (f != null && f.exists()) {
			// Two listFiles passes are made so directories can be sorted and placed before files.
			// listFiles returns null if the directory cannot be read, which is handled below.
			File[] directories = f.listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					return file.isDirectory();
				}
			});
			File[] files = f.listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					return !file.isDirectory() && isAllowedFileExtension(file);
				}
			});

			// At a storage root, or at the filesystem root where getParent is null, the "../" row
			// leads back to the virtual root instead of climbing further.
			if (checkRootFolder(dirPath) || f.getParent() == null) {
				items.add(new FileItem("../", VIRTUAL_ROOT));
				parentPath = VIRTUAL_ROOT;
			} else {
				items.add(new FileItem("../", f.getParent()));
				parentPath = f.getParent();
			}

			if (directories != null) {
				Arrays.sort(directories, fileComparator);
			}
			if (files != null) {
				Arrays.sort(files, fileComparator);
			}

			// commons-lang addAll returns a copy of the other array when one side is null, and
			// null when both are, hence the null check that follows.
			File[] fileList = (File[]) ArrayUtils.addAll(directories , files);

			if (fileList != null) {
				for (File file : fileList) {
					// Hidden entries are dropped. Only files carry a length, and entries that are
					// neither a file nor a directory are skipped.
					if (file.exists() && !file.isHidden()) {
						if (file.isDirectory()) {
							items.add(new FileItem(file.getName(), file.getAbsolutePath()));
						} else if (file.isFile()) {
							items.add(new FileItem(file.getName(), file.getAbsolutePath(), file.length()));
						}
					}
				}
			}
		}

		adapter.notifyDataSetChanged();
	}

	/**
	 * Exact string match against each storage's absolute path, so a subfolder such as
	 * "<sdCard>/Download" is not treated as a root.
	 */
	private boolean checkRootFolder(String dirPath) {
		Log.d("TEST", "dirPath="+dirPath);
		Log.d("TEST", "sdCard="+(sdCard != null ? sdCard.getAbsolutePath() : null));
		if (externalSdCard != null) {
			Log.d("TEST", "externalSdCard="+externalSdCard.getAbsolutePath());
		}
		return (sdCard != null && sdCard.getAbsolutePath().equals(dirPath))
				|| (externalSdCard != null && externalSdCard.getAbsolutePath().equals(dirPath));
	}

	/**
	 * Shows a display path in which the storage prefix becomes "/storage/<storage name>". For
	 * example, with sdCard at "/mnt/sdcard", the path "/mnt/sdcard/Download" is shown as
	 * "/storage/sdcard/Download".
	 */
	private void setCurrentPath(String path) {

		currentPath = path;

		TextView pathTv = mPathLabel;
		View pathSdView = findViewById(R.id.file_explorer_sd);

		pathSdView.setVisibility(View.GONE);

		if (path.equalsIgnoreCase(VIRTUAL_ROOT)) {
			pathTv.setText(File.separator + VIRTUAL_ROOT_DISPLAY_NAME);
		} else {
			if (sdCard != null) {
				String sdCardPath = sdCard.getAbsolutePath();
				// A path also under the external card is left for the external branch, so an
				// external card mounted inside the sdCard tree gets its own prefix and the SD
				// badge.
				if (isUnder(path, sdCardPath)
						&& (externalSdCard == null || !isUnder(path, externalSdCard.getAbsolutePath()))) {
					path = path.replace(sdCardPath, File.separator + VIRTUAL_ROOT_DISPLAY_NAME + File.separator
							+ sdCard.getName());
				}
			}
			if (externalSdCard != null) {
				String externalSdCardPath = externalSdCard.getAbsolutePath();
				if (isUnder(path, externalSdCardPath)) {
					// The SD badge hidden above is shown only for paths on the external card.
					pathSdView.setVisibility(View.VISIBLE);
					path = path.replace(externalSdCardPath, File.separator + VIRTUAL_ROOT_DISPLAY_NAME
							+ File.separator
							+ externalSdCard.getName());
				}
			}

			pathTv.setText(path);
		}
	}

	/**
	 * Requires a separator after the root, so root "/mnt/sdcard" matches "/mnt/sdcard" and
	 * "/mnt/sdcard/x" but not "/mnt/sdcard2/x". A root already ending in a separator is a plain
	 * prefix test.
	 */
	private static boolean isUnder(String path, String root) {
		if (root.endsWith(File.separator)) {
			return path.startsWith(root);
		}
		return path.equals(root) || path.startsWith(root + File.separator);
	}
	
	public static void openFileExplorer(Activity activity, int type, String[] allowFileExtensions) {
		// "mounted" is the value of Environment.MEDIA_MOUNTED; without mounted storage a toast is
		// shown and nothing is launched.
		if ("mounted".equals(Environment.getExternalStorageState()) == false) {
			Toast.makeText(activity, R.string.empty_media_mounted, Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent(activity, FileExplorerActivity.class);
			intent.putExtra(FileExplorerActivity.KEY_TYPE, type);
			intent.putExtra(FileExplorerActivity.KEY_ALLOW_ONLY_FILE_EXTENSION, allowFileExtensions);
			intent.putExtra(FileExplorerActivity.KEY_START_PATH, (String) null);
			activity.startActivityForResult(intent, FileExplorerActivity.REQUEST_FILE_EXPLORER);
		}
	}

	/**
	 * Reads the "file_download_path" preference, falling back to FileUtils.getDownloadFolder()
	 * when it is unset.
	 */
	public String getDownloadPath() {
		return PreferenceUtils.getSharedPreferences(this).getString("file_download_path", FileUtils.getDownloadFolder());
	}
}
