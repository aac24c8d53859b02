import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Paste worker: copies, moves or deletes a list of files on its own thread, showing a progress
 * form. Its cancelled flag is set by the form's Cancel and by stop.
 */
public final class CancelState implements Runnable {

    private FileExplorerMidlet midlet;

    /** List listed again when the job ends */
    private FileListScreen returnScreen;

    private ProgressForm progressForm;

    private String sourceUrl;
    private String targetUrl;

    private byte[] buffer = new byte[1024];

    /** 0 copies, 1 moves, 2 deletes, as ProgressForm.showCompletion reads it */
    public int mode;

    /** File names; only the first count are handled */
    public String[] names;

    public int count;

    /** Checked before each file; a cancelled job ends before the next one. */
    public boolean cancelled;

    public CancelState(FileExplorerMidlet midlet, FileListScreen returnScreen) {
        this.midlet = midlet;
        this.returnScreen = returnScreen;
        progressForm = new ProgressForm(midlet, returnScreen);
        progressForm.cancelFlag = this;
    }

    /**
     * Copy and move read from sourceUrl and write to targetUrl; delete works in targetUrl.
     */
    public final void setSource(String sourceUrl, String targetUrl) {
        this.sourceUrl = sourceUrl;
        this.targetUrl = targetUrl;
    }

    public final void stop() {
        cancelled = true;
    }

    public final void run() {
        cancelled = false;
        int done = 0;

        progressForm.showTitle(mode == 0 ? "Copying" : mode == 1 ? "Moving" : "Deleting");
        progressForm.setTotalMax(count > 0 ? count : 1);
        progressForm.setTotalProgress(0);
        progressForm.setFileProgress(0);
        progressForm.run();

        try {
            for (int i = 0; i < count && !cancelled; i++) {
                progressForm.setFileName(names[i]);
                progressForm.setFileCounter(i + 1, count);
                progressForm.setFileProgress(0);

                if (mode == 2) {
                    if (delete(targetUrl + names[i])) {
                        done++;
                    }
                } else if (copy(sourceUrl + names[i], targetUrl + names[i])
                        && (mode == 0 || delete(sourceUrl + names[i]))) {
                    // a move counts only once the source is gone
                    done++;
                }
                progressForm.setTotalProgress(i + 1);
            }
            progressForm.showCompletion(done, mode);
        } catch (Exception e) {
            midlet.reportException(e, returnScreen);
        }

        returnScreen.listDirectory("");
    }

    /**
     * Copies one file; create fails when the target exists, so nothing is overwritten.
     */
    private boolean copy(String from, String to) throws IOException {
        FileConnection source = null;
        FileConnection target = null;
        InputStream in = null;
        OutputStream out = null;

        try {
            source = (FileConnection) Connector.open(from, Connector.READ);
            target = (FileConnection) Connector.open(to, Connector.READ_WRITE);
            target.create();

            long size = source.fileSize();
            progressForm.setFileMax(size > 0 ? (int) ((size + buffer.length - 1) / buffer.length) : 1);

            in = source.openInputStream();
            out = target.openOutputStream();

            int read;
            int packets = 0;
            while ((read = in.read(buffer, 0, buffer.length)) != -1) {
                out.write(buffer, 0, read);
                progressForm.setFileProgress(++packets);
            }
            out.flush();
            progressForm.setFileProgress(packets > 0 ? packets : 1);
            return true;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
                if (source != null) {
                    source.close();
                }
                if (target != null) {
                    target.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Deletes one file; a read-only file is kept and gives false.
     */
    private boolean delete(String url) throws IOException {
        FileConnection connection = (FileConnection) Connector.open(url, Connector.READ_WRITE);

        try {
            progressForm.setFileMax(1);
            if (!connection.exists() || !connection.canWrite()) {
                return false;
            }
            connection.delete();
            progressForm.setFileProgress(1);
            return true;
        } finally {
            connection.close();
        }
    }
}
