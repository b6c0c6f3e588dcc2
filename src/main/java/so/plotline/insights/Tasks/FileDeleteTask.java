/*
 * Deletes the file at a given path off the main thread. A null path or a missing file does
 * nothing, and the result of delete is ignored.
 */
package so.plotline.insights.Tasks;

import android.os.AsyncTask;

import java.io.File;

public class FileDeleteTask extends AsyncTask<Void, Void, Void> {

    public final String filePath;

    public FileDeleteTask(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public Void doInBackground(Void... voids) {
        if (this.filePath != null) {
            File file = new File(this.filePath);
            if (file.exists()) {
                file.delete();
            }
        }
        return null;
    }
}
