/*
 * Stand-in for OkGo's FileCallback (com.lzy.okgo), which no registry serves: writes the answer's
 * body to destFileDir/destFileName, reporting the share written so far.
 */
package com.lzy.okgo.callback;

import android.os.Handler;

import com.lzy.okgo.model.Progress;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;

public abstract class FileCallback extends AbsCallback<File> {
    private final String destFileDir;
    private final String destFileName;

    public FileCallback(String destFileDir, String destFileName) {
        this.destFileDir = destFileDir;
        this.destFileName = destFileName;
    }

    @Override
    public File convertResponse(okhttp3.Response response, Handler main) throws IOException {
        File dir = new File(destFileDir);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File file = new File(dir, destFileName);
        ResponseBody body = response.body();
        long total = body.contentLength();
        long written = 0;
        byte[] buf = new byte[8192];
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                written += n;
                Progress progress = new Progress();
                // An unknown length (-1) or a zero length gives fraction 0 on every report, and
                // OkGo's Progress also carries sizes and speed.
                progress.fraction = total > 0 ? (float) written / total : 0;
                main.post(() -> downloadProgress(progress));
            }
        }
        return file;
    }
}
