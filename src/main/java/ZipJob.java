import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * This class is being utilized as a runnable job for processes
 * handled on a separate thread.
 * 
 */
public final class ZipJob implements Runnable {

    // member variables

    /** Progress form */
    private ProgressForm progressForm;

    /** Main - Midlet*/
    private FileExplorerMidlet midlet;

    /** Calling screen */
    private FileListScreen returnScreen;

    /** Base directory for relative source paths */
    private String zipDirectory;

    /** Path of zip file */
    public String zipPath;      

    /** Move operation source */
    private String moveSource;

    /** Zip source file names */
    private String[] sourceFiles;

    /** Number of files to zip */
    private int fileCount;

    /** Index for file being processed */
    private int fileIndex;

    /** Worker thread for progress update */
    private Thread progressThread;

    /** Connections to the current source file and the zip file */
    private FileConnection currentConnection, zipConnection;

    /** Current entry in the zip stream */
    private ZipEntry zipEntry;

    /** Output stream for the zip stream */
    private ZipWriter zipOutput;

    /** Input stream for porting the contents
     * of current file
     */
    private InputStream inputStream;

    /** Output stream for the zip file */
    private OutputStream outputStream;
    
    /** Compression level */
    public int compressionLevel;    

    /** Flag indicating a delete of the move source after zipping */
    private boolean deleteAfterZip;

    /**
     * Constructor for class.
     * 
     * @param midlet
     * @param returnScreen
     */
    public ZipJob(FileExplorerMidlet midlet, FileListScreen returnScreen) {
        super();

        // create progress form
        this.midlet = midlet;
        this.returnScreen = returnScreen;
        progressForm = new ProgressForm(midlet, returnScreen);
        progressForm.showTitle("Zipping");

        progressForm.setTotalProgress(0);
        progressForm.setFileProgress(0);
        
        // default level until the calling screen hands one in before a run
        this.compressionLevel = midlet.ZIP_LVL;
        
    }

    /** Thread derived run method */
    public final void run() {
        // setZipInfo must have run first, since sourceFiles is read here.
        fileCount = sourceFiles.length;
        fileIndex = 0;
        progressForm.setTotalMax(fileCount);
        zipFiles();
    }

    /** Sets information for the current zip operation. */
    public final void setZipInfo(String zipDirectory, String[] sourceFiles) {
        this.zipDirectory = zipDirectory;
        this.sourceFiles = sourceFiles;
    }

    /**
     * Compression function.
     */
    private void zipFiles() {

        // read buffer and entry extra field
        byte[] buffer = new byte[512];
        byte[] extra = new byte[1];
        extra[0] = 0;

        try {
            progressForm.setTotalProgress(0);
            // The progress form makes itself current on this separate thread.
            progressThread = new Thread(progressForm);
            progressThread.start();

            if (zipPath.indexOf("file:") == -1) {
                zipPath = zipDirectory + zipPath;
            } else if (zipPath.indexOf(":") == -1) {
                zipPath = "file:///" + zipPath;
            }

            zipConnection = (FileConnection) Connector.open(zipPath, Connector.READ_WRITE);
            // Under JSR-75, create() throws if the file already exists. That ends the job through
            // the outer catch.
            zipConnection.create();
            outputStream = zipConnection.openOutputStream();
            zipOutput = new ZipWriter(outputStream);
            // compressionLevel is handed in by the calling screen before each run.
            zipOutput.setLevel(compressionLevel);
            // 8 is the ZIP format's deflate method number.
            zipOutput.setMethod(8);
            zipOutput.setComment("");

            for (fileIndex = 0; fileIndex < fileCount; ++fileIndex) {

                String currentFile = sourceFiles[fileIndex];
                
                long totalSize = 0;

                // Three source forms are handled. A name without ':' that starts with the
                // separator is a resource in the application jar. Any other name without ':' is
                // relative to zipDirectory. A name with ':' is a full URL.
                if (currentFile.indexOf(":") == -1) {
                	                	
                	if (currentFile.indexOf(FileListScreen.separator) == 0) {
                		
                		// in-package file has been selected                		
                		inputStream = this.getClass().getResourceAsStream(currentFile);
                		currentConnection = null;
                		// A resource's size is unknown, so a fixed 8192 only sizes the progress
                		// gauge.
                		totalSize = 8192;                		
                		
                	} else {
                		currentConnection = (FileConnection) Connector.open(zipDirectory
                                + sourceFiles[fileIndex]);
                        inputStream = currentConnection.openInputStream();
                        totalSize = currentConnection.fileSize();                		
                	}


                } else {
                    currentConnection = (FileConnection) Connector.open(sourceFiles[fileIndex]);
                    inputStream = currentConnection.openInputStream();
                    totalSize = currentConnection.fileSize();
                }

                // The entry is named by the part after the last separator, as shown below.
                zipEntry = new ZipEntry(sourceFiles[fileIndex].substring(sourceFiles[fileIndex].lastIndexOf(FileListScreen.separator.charAt(0)) + 1));
                zipEntry.setExtra(extra);
                zipEntry.setComment("");
                // Only the part after the last separator is shown as the file name.
                int index = sourceFiles[fileIndex].lastIndexOf(FileListScreen.separator.charAt(0));

                if (index != -1) {
                    progressForm.setFileName(sourceFiles[fileIndex].substring(index + 1));
                } else {
                    progressForm.setFileName(sourceFiles[fileIndex]);
                }
                progressForm.setFileCounter(fileIndex + 1, fileCount);
                zipOutput.putNextEntry(zipEntry);

                int numberOfPackets = 1;

                if (totalSize >= buffer.length) {
                    // Rounded up: for example, 1300 bytes over 512 gives 3 packets.
                    numberOfPackets = (int) Math.ceil((double) totalSize / buffer.length);
                }

                progressForm.setFileMax(numberOfPackets);

                int readCount = 1;
                int counter = 0;

                try {
                    while (readCount != -1) {
                        readCount = inputStream.read(buffer, 0, buffer.length);
                        if (readCount > 0) {
                            zipOutput.write(buffer, 0, readCount);
                        }
                        ++counter;
                        // Every read is counted, including the final -1 read, so 1300 bytes makes
                        // 4 steps and the gauge clamps at its maximum.
                        progressForm.setFileProgress(counter);
                    }
                } catch (IOException ioe) {
                    // A read or write failure ends the job, and the outer catch reports it.
                    inputStream.close();
                    if (currentConnection != null && currentConnection.isOpen()) {
                        currentConnection.close();
                    }
                    throw ioe;
                }

                inputStream.close();

                if (deleteAfterZip) {
                    if (moveSource != null) {
                        // Compared by value with the source passed to setMoveOptions.
                        if (moveSource.equals(sourceFiles[fileIndex])) {
                            currentConnection.delete();
                            // The flag is flipped after one delete, so at most one source is
                            // removed per run.
                            deleteAfterZip = !deleteAfterZip;
                        }
                    }
                }

                if (currentConnection != null && currentConnection.isOpen()) {
                    currentConnection.close();
                }
                progressForm.setTotalProgress(fileIndex + 1);
            }

            progressForm.setFileName("Processing files...");
            zipOutput.finish();
            zipOutput.closeEntry();
            zipOutput.flush();
            zipOutput.close();
            outputStream.flush();
            outputStream.close();
            zipConnection.close();
            // After the loop fileIndex equals fileCount.
            progressForm.showPackedResult(fileIndex, "zipped");

        } catch (Exception e) {
            midlet.reportException(e, returnScreen);
        } finally {
            // The streams may already be closed. Any error from closing them again is ignored.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (currentConnection != null) {
                    currentConnection.close();
                }
                if (zipOutput != null) {
                    zipOutput.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
                if (zipConnection != null) {
                    zipConnection.close();
                }
            } catch (Exception e) {
            }
        }

        // Runs after both success and failure, so the return screen always reflects the directory.
        returnScreen.listDirectory("");
    }

    /**
     * Move setting function.
     * 
     * @param source
     * @param delete
     */
    public final void setMoveOptions(String source, boolean delete) {
        // source must equal one of the names in sourceFiles for the delete to happen.
        this.moveSource = source;
        this.deleteAfterZip = delete;
    }
}
