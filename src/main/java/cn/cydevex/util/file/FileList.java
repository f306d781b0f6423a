/*
 * Keeps a per-type list of document paths found on external storage. A background recursive scan
 * fills it, and a JSON backup file seeds it so a list can show before the scan ends. The
 * constructor starts a BackupTask in load mode and then a RefreshTask. Each task hands over its
 * result in onPostExecute, which swaps the outer m_paths and notifies the registered listener. A
 * changed scan result starts another BackupTask to save it.
 */
package cn.cydevex.util.file;

import android.os.AsyncTask;
import android.os.Environment;

import cn.cydevex.util.IOUtils;
import cn.cydevex.util.LogEx;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class FileList implements IFileList, FileFilter {
    private ArrayList<String> m_paths = new ArrayList<String>();
    private final int m_type;
    private final String m_in_filter;
    private final String m_ex_filter;
    private IFileListUpdateListener m_listener;
    /**
     * Holds one cached instance per type. An unsupported type logs an error and returns null
     * without being cached, so each such call logs again.
     */
    private static HashMap<Integer, IFileList> s_instances = new HashMap<Integer, IFileList>();
    private final static String IN_FILTER_DOC = "[^@]+\\.(?i)(pdf|ebk.?|txt|umd|pdb|chm|epub|brm)$";
    private final static String EX_FILTER_DOC = "[^\u2e80-\ufe4f]*(?i)(txt)$";

    public static synchronized IFileList getInstance(int type) {
        IFileList instance = s_instances.get(type);
        if (null == instance) {
            switch (type) {
                case IFileList.T_DOC:
                    instance = new FileList(type, IN_FILTER_DOC, EX_FILTER_DOC);
                    s_instances.put(type, instance);
                    break;
                default:
                    LogEx.e("invalid type: " + type);
                    instance = null;
                    break;
            }
        }

        return instance;
    }

    public FileList(int type, String in_filter, String ex_filter) {
        m_type = type;
        m_in_filter = in_filter;
        m_ex_filter = ex_filter;

        // With its m_paths left null, this task loads the saved list. Because the loaded list is
        // applied only while the list is still empty, a scan that lands first wins.
        BackupTask backup = new BackupTask();
        backup.execute();

        this.refresh();
    }

    @Override
    public ArrayList<File> getFiles() {
        // Builds a new list on each call and drops paths that are not regular files at this
        // moment, so files deleted since the scan are skipped.
        ArrayList<File> files = new ArrayList<File>();
        for (String path : m_paths) {
            File tmp_file = new File(path);
            if (tmp_file.isFile()) {
                files.add(tmp_file);
            }
        }

        LogEx.v("num: " + files.size());

        return files;
    }

    @Override
    public void addFile(String path) {
        // Appended without filtering or de-duplication. The next scan whose result differs
        // replaces the whole list, dropping this entry unless the scan finds it too.
        m_paths.add(path);
    }

    @Override
    public void refresh() {
        LogEx.v("enter");
        // At most one scan runs at a time: a call while one is pending is ignored, and the field
        // is cleared again in onPostExecute.
        if (null == m_refresh_task) {
            m_refresh_task = new RefreshTask();
            m_refresh_task.execute();
        }
    }

    @Override
    public void registerListener(IFileListUpdateListener listener) {
        LogEx.v("listener: " + listener);
        m_listener = listener;
    }

    @Override
    public boolean accept(File pathname) {
        // directories are always accepted so the scan can descend into them
        if (pathname.isDirectory()) {
            return true;
        }

        String filename = pathname.getName();
        return filename.matches(m_in_filter) && (!filename.matches(m_ex_filter));
    }

    //////////////////////////////////////////////////////////////////
    // 刷新task

    RefreshTask m_refresh_task;

    private class RefreshTask extends AsyncTask<Object, Object, Object> {
        /**
         * Scans into its own m_paths, which shadows the outer field. The outer list stays
         * untouched until onPostExecute hands the result over on the UI thread.
         */
        private final FileFilter m_filter = FileList.this;
        private final ArrayList<String> m_paths = new ArrayList<String>();

        @Override
        protected Object doInBackground(Object... objects) {
            LogEx.v("enter");
            File base_dir = Environment.getExternalStorageDirectory();
            if (null != base_dir) {
                long start = System.currentTimeMillis();
                filterFile(base_dir);
                long cost_ms = System.currentTimeMillis() - start;
                LogEx.v("cost_ms: " + cost_ms);
            }

            LogEx.v("exit");
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            m_refresh_task = null;

            // The list is replaced only when the paths change, so a scan that finds the same paths
            // is ignored.
            if (!FileList.this.m_paths.equals(m_paths)) {
                FileList.this.m_paths = m_paths;

                if (null != FileList.this.m_listener) {
                    FileList.this.m_listener.onUpdate();
                }

                // Only non-empty results with fewer than 256 paths are saved, so an empty scan
                // never overwrites the existing backup.
                if (!m_paths.isEmpty() && (m_paths.size() < 256)) {
                    BackupTask backup = new BackupTask();
                    backup.m_paths = m_paths;
                    backup.execute();
                }
            }
        }

        private void filterFile(File base_dir) {
            // The filter passes every directory, so the recursion reaches the whole tree. A null
            // from listFiles ends that branch.
            File[] files = base_dir.listFiles(m_filter);
            if (null == files) {
                return;
            }

            for (File file : files) {
                if (file.isDirectory()) {
                    filterFile(file);
                }
                else {
                    m_paths.add(file.getPath());
                }
            }
        }
    }

    //////////////////////////////////////////////////////////////////
    // 备份task

    private class BackupTask extends AsyncTask<Void, Void, Void> {
        /**
         * Byte limit when loading. When saving, it is compared with the JSON string's character
         * count instead.
         */
        private final int MAX_SIZE = 512 * 1024;
        /**
         * Selects the mode: null means load from the backup file into this field, and non-null
         * means save these paths.
         */
        public ArrayList<String> m_paths;

        @Override
        protected Void doInBackground(Void[] voids) {
            File backup_file = getBackupFile();
            if (null == backup_file) {
                m_paths = null;
            }
            else {
                try {
                    if (null == m_paths) {
                        loadFromFile(backup_file);
                    }
                    else {
                        saveToFile(backup_file);
                    }
                }
                catch (Exception e) {
                    // An exception during a load leaves m_paths null, so a partial or unparsable
                    // backup is never applied.
                    LogEx.i(e.toString());
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // A loaded list is used only while the current list is empty. After a save, the outer
            // list already holds these paths and is non-empty, so nothing changes.
            if ((null != m_paths) && FileList.this.m_paths.isEmpty()) {
                LogEx.v("num: " + m_paths.size());
                FileList.this.m_paths = m_paths;
                if (null != FileList.this.m_listener) {
                    FileList.this.m_listener.onUpdate();
                }
            }
        }

        private File getBackupFile() {
            File base_dir = Environment.getExternalStorageDirectory();
            if (null == base_dir) {
                return null;
            }

            File my_dir = new File(base_dir.getPath() + "/hada");
            if (!my_dir.exists()) {
                my_dir.mkdir();
            }
            File file = new File(my_dir.getPath() + "/fs_" + m_type + ".bak");
            LogEx.v("path: " + file.getPath());
            return file;
        }

        private void loadFromFile(File backup_file) throws Exception {
            if (!backup_file.isFile()) {
                return;
            }

            if (backup_file.length() > MAX_SIZE) {
                return;
            }

            FileInputStream is = new FileInputStream(backup_file);
            // The buffer is sized to the whole file, which the size check above caps at MAX_SIZE.
            byte[] bytes = new byte[(int) backup_file.length()];
            try {
                IOUtils.read(is, bytes, bytes.length);
            }
            finally {
                is.close();
            }
            String json_str = new String(bytes, "UTF-8");
            JSONArray array = new JSONArray(json_str);
            ArrayList<String> paths = new ArrayList<String>();
            for (int i = 0; i < array.length(); ++i) {
                File file = new File(array.getString(i));
                // Stored paths pass through accept again, so entries that no longer match the
                // filters are dropped. Existence is not checked here, but getFiles skips missing
                // files.
                if (accept(file)) {
                    paths.add(file.getPath());
                }
            }

            LogEx.v("load " + paths.size() + " files");
            m_paths = paths;
        }

        private void saveToFile(File backup_file) throws Exception {
            JSONArray array = new JSONArray();
            for (String path : m_paths) {
                array.put(path);
            }
            String json_str = array.toString();
            if (json_str.length() > MAX_SIZE) {
                return;
            }

            // Opened without append, so each save replaces the whole previous backup.
            FileOutputStream os = new FileOutputStream(backup_file, false);
            try {
                os.write(json_str.getBytes("UTF-8"));
            }
            finally {
                os.close();
            }
            LogEx.v("save " + m_paths.size() + " files");
        }
    }
}
