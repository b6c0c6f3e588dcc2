package so.plotline.insights.Tasks;

import android.os.AsyncTask;

import java.io.File;

public class FileDeleteTask extends AsyncTask<Void, Void, Void> {

    public final String audioFilePath;

    public FileDeleteTask(String audioFilePath) {
        this.audioFilePath = audioFilePath;
    }

    @Override
    public Void doInBackground(Void... voids) {
        // A null path or a missing file does nothing. The result of delete is ignored.
        if (this.audioFilePath != null) {
            File file = new File(this.audioFilePath);
            if (file.exists()) {
                file.delete();
            }
        }
        return null;
    }
}
