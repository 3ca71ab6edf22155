/*
 * List screen for choosing a directory. It starts at the saved snapshot path, falls back to the
 * default path, and falls back to the root if that path does not exist. It lists the current
 * directory's subdirectories, plus a ".." entry when a parent exists, and moves down or up on each
 * tap. Every move builds a new FileListAdapter and updates the path label through updateDirectory.
 * Save writes the current directory's absolute path to shared preferences and returns RESULT_OK;
 * Discard returns RESULT_CANCELED without writing anything.
 */
package com.bridanix.Bridanix_Camera_Viewer.setting;

import android.app.ListActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bridanix.Bridanix_Camera_Viewer.IPCamApplication;
import com.bridanix.Bridanix_Camera_Viewer.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DirectoryBrowserView extends ListActivity
{
    /**
     * Adapter over the subdirectories of one directory, listed once at construction. Files are
     * skipped, and the order follows listFiles, which does not sort.
     */
    private class FileListAdapter extends BaseAdapter
    {

        public int getCount()
        {
            return mItems.size();
        }

        /**
         * Returns the position itself; callers take the File from the FileView instead.
         */
        public Object getItem(int position)
        {
            return Integer.valueOf(position);
        }

        public long getItemId(int position)
        {
            return position;
        }

        /**
         * Reuses a recycled row by pointing it at the new File. Every row is therefore a FileView,
         * which the cast in onListItemClick relies on.
         */
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if(convertView == null)
            {
                convertView = new FileView(mContext, mItems.get(position));
            } else
            {
                FileView fv = (FileView)convertView;
                fv.setFile(mItems.get(position));
            }
            return convertView;
        }

        private Context mContext;
        private List<File> mItems;

        /**
         * A root that is not a directory gives an empty list; a listing that fails gives only the
         * ".." entry, when a parent exists. That ".." entry is a relative placeholder File that
         * only marks the row; moving up uses the parent of mCurrentDirectory.
         */
        public FileListAdapter(Context context, File root)
        {
            mItems = new ArrayList<File>();
            mContext = context;
            if(root.isDirectory())
            {
                if(root.getParentFile() != null)
                    mItems.add(new File(".."));
                File files[] = root.listFiles();
                if(files == null)
                    return;
                int count = files.length;
                int index = 0;
                // Keeps only the directories from the listing.
                do
                {
                    if(index >= count)
                        break;
                    File f = files[index];
                    if(f.isDirectory())
                        mItems.add(f);
                    index++;
                } while(true);
            }
        }
    }

    /**
     * Row view: an icon followed by the file name in 20 sp text.
     */
    private class FileView extends LinearLayout
    {

        /**
         * Shows only the last path segment, so "/sdcard/DCIM" shows "DCIM". The ".." entry
         * contains no separator, so it is shown as-is and without an icon.
         */
        public void setFile(File f)
        {
            mFile = f;
            String fn = f.getPath();
            int i = fn.lastIndexOf(File.separator);
            if(i > -1)
                fn = fn.substring(i + 1);
            mText.setText(fn);
            if(fn.startsWith(".."))
                mIcon.setImageBitmap(null);
            else
                mIcon.setImageResource(R.drawable.dir);
        }

        public File getFile()
        {
            return mFile;
        }

        private File mFile;
        private ImageView mIcon;
        private TextView mText;

        /**
         * mText must exist before setFile runs, so it is created before that call and only added
         * to the layout afterwards.
         */
        public FileView(Context context, File f)
        {
            super(context);
            setOrientation(LinearLayout.HORIZONTAL);
            mFile = f;
            mIcon = new ImageView(context);
            mIcon.setPadding(0, 2, 5, 0);
            addView(mIcon, new android.widget.LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            mText = new TextView(context);
            setFile(mFile);
            mText.setTextSize(20F);
            addView(mText, new android.widget.LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }


    /**
     * The listeners read mCurrentDirectory at click time, so Save stores whichever directory the
     * user has navigated to, not the starting one.
     */
    public DirectoryBrowserView()
    {
        mCurrentDirectory = new File("/");
        btnDiscardOnClick = new android.view.View.OnClickListener() {

            public void onClick(View v)
            {
                setResult(RESULT_CANCELED);
                finish();
            }
        };
        btnSaveOnClick = new android.view.View.OnClickListener() {

            public void onClick(View v)
            {
                // Writes to the same preferences file and key that onCreate reads, so the saved
                // choice is where the next visit starts.
                SharedPreferences preferences = getSharedPreferences("tw.com.hunt", MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("snapshot.Path", mCurrentDirectory.getAbsolutePath());
                editor.commit();
                setResult(RESULT_OK);
                finish();
            }
        };
    }

    /**
     * The title gains the app's version name; if the package lookup fails, the title stays
     * unchanged.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try
        {
            PackageInfo pinfo = getPackageManager().getPackageInfo(
            		getPackageName(), 0);
            setTitle(getTitle() 
                    + "  " 
                    + pinfo.versionName);
        }
        catch(android.content.pm.PackageManager.NameNotFoundException e2)
        {
            e2.printStackTrace();
        }
        setContentView(R.layout.directory_browser);
        mTextPathTitle = (TextView)findViewById(R.id.directory_browser_path_title);
        mTextPathTitle.setText(R.string.directory_browser_path_title);
        mButtonSave = (Button)findViewById(R.id.directory_browser_save);
        mButtonSave.setText(R.string.menu_save);
        mButtonSave.setOnClickListener(btnSaveOnClick);
        mButtonDiscard = (Button)findViewById(R.id.directory_browser_discard);
        mButtonDiscard.setText(R.string.menu_discard);
        mButtonDiscard.setOnClickListener(btnDiscardOnClick);
        mTextPath = (TextView)findViewById(R.id.directory_browser_path_value);
        SharedPreferences preferences = getSharedPreferences("tw.com.hunt", MODE_PRIVATE);
        String snapshotPath = preferences.getString("snapshot.Path", IPCamApplication.SNAPSHOT_PATH_DEFAULT);
        Log.i("DirectoryBrowser", snapshotPath);
        mCurrentDirectory = new File(snapshotPath);
        // Falls back to the root when the stored or default path is missing on this device.
        if(!mCurrentDirectory.exists())
            mCurrentDirectory = new File("/");
        updateDirectory(mCurrentDirectory);
    }

    /**
     * The ".." row is recognised by its name and moves to the parent of the current directory; at
     * the root the tap does nothing. All other rows are directories, but the isDirectory check
     * also skips a directory removed since the listing was taken.
     */
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);
        FileView fv = (FileView)v;
        File f = fv.getFile();
        Log.i("DirectoryBrowser", f.getAbsolutePath());
        if(f.getName().equals(".."))
        {
            if(mCurrentDirectory.getParentFile() != null)
            {
                mCurrentDirectory = mCurrentDirectory.getParentFile();
                updateDirectory(mCurrentDirectory);
            }
        } else
        if(f.isDirectory())
        {
            mCurrentDirectory = f;
            updateDirectory(mCurrentDirectory);
        }
    }

    /**
     * Shows the path and replaces the list with a fresh listing of dir. Callers set
     * mCurrentDirectory first, so the label, the list and the Save target agree.
     */
    private void updateDirectory(File dir)
    {
        mTextPath.setText(dir.getPath());
        FileListAdapter mAdapter = new FileListAdapter(this, dir);
        setListAdapter(mAdapter);
    }

    private static final String TAG = "DirectoryBrowser";
    private android.view.View.OnClickListener btnSaveOnClick;
    private android.view.View.OnClickListener btnDiscardOnClick;
    private File mCurrentDirectory;
    private TextView mTextPath;
    private TextView mTextPathTitle;
    private Button mButtonSave;
    private Button mButtonDiscard;



}
