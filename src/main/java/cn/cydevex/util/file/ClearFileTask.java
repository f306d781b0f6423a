/*
 * Deletes, on a background thread, every regular file under a directory tree whose last-modified
 * time is older than a cutoff fixed when the task is constructed; directories themselves are kept.
 * The constructor computes the cutoff, and doInBackground walks the tree recursively from the
 * given path.
 */
package cn.cydevex.util.file;

import android.os.AsyncTask;

import cn.cydevex.util.LogEx;
import cn.cydevex.util.StrUtil;

import java.io.File;

public class ClearFileTask extends AsyncTask<Void, Void, Void> {
    final private String m_path;
    final private long m_time_threshold;

    public ClearFileTask(String path, long cache_time_ms) {
        m_path = path;
        // The cutoff is taken at construction, not at execution: with cache_time_ms 86400000,
        // files last modified more than a day before the constructor ran are removed.
        m_time_threshold = System.currentTimeMillis() - cache_time_ms;
        LogEx.i("path: " + path
            + ", cache_time_ms: " + cache_time_ms
            + ", threshold: " + StrUtil.getDateTimeStr(m_time_threshold));
    }

    @Override
    protected Void doInBackground(Void... params) {
        clearFile(new File(m_path));
        return null;
    }

    private void clearFile(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                clearFile(file);
            } else {
                long last_modified = file.lastModified();
                LogEx.v("file: " + file.getPath()
                    + ", lastModified: " + StrUtil.getDateTimeStr(last_modified));
                if (last_modified < m_time_threshold) {
                    LogEx.i("delete expire file: " + file.getPath());
                    // Deleted now: the platform seldom ends its process normally, so a file
                    // only marked for deletion at exit would stay on disk.
                    file.delete();
                }
            }
        }
    }
}
