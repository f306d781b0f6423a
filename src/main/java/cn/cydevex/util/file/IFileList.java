/*
 * Contract for a refreshable list of files of one kind that notifies a listener on change, with
 * T_DOC as the only defined kind.
 */
package cn.cydevex.util.file;

import java.io.File;
import java.util.ArrayList;

public interface IFileList {
    public interface IFileListUpdateListener {
        public void onUpdate();
    }
    public final static int T_DOC = 0; //文档

    public ArrayList<File> getFiles();
    public void refresh();
    public void registerListener(IFileListUpdateListener listener);
    public void addFile(String path);
}
