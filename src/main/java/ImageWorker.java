import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Image viewer. FileListScreen gives it the folder and the file with setSource and its file mask in
 * filter, then runs it on a thread; run loads the file through FileConnection and shows it here.
 * The keys are the ones the Help screen lists.
 */
public final class ImageWorker extends Canvas implements Runnable, CommandListener {

    private FileExplorerMidlet midlet;
    private FileListScreen list;
    private Command backCommand;

    /**
     * The list's file mask. The images of the folder are its entries that match it and that the
     * list opens in the viewer.
     */
    public String filter;

    private String folderUrl;
    private String name;
    private Vector images = new Vector();
    private Image image;
    private long fileSize;

    /**
     * Zoom in percent, from 25 to 800; 100 draws the image pixel for pixel.
     */
    private int zoom = 100;
    /**
     * The image point drawn at the centre of the screen.
     */
    private int centerX;
    private int centerY;
    private Timer slideTimer;

    public ImageWorker(FileExplorerMidlet midlet, FileListScreen list) {
        this.midlet = midlet;
        this.list = list;
        backCommand = new Command("Back", Command.BACK, 0);
        addCommand(backCommand);
        setCommandListener(this);
    }

    public void setSource(String folderUrl, String name) {
        this.folderUrl = folderUrl;
        this.name = name;
    }

    /**
     * Lists the folder's images and shows the source file at zoom 100, centred.
     */
    public void run() {
        try {
            images.removeAllElements();
            String mask = filter == null || filter.length() == 0 ? "*.*" : filter;
            FileConnection folder = (FileConnection) Connector.open(folderUrl, Connector.READ);
            try {
                // Hidden entries count too, as the list shows them; the mask is matched here as
                // well, since some file systems ignore it.
                Enumeration entries = folder.list(mask, true);
                while (entries.hasMoreElements()) {
                    String entry = (String) entries.nextElement();
                    String lower = entry.toLowerCase();
                    if ((lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg"))
                            && FileListScreen.matchesMask(mask, entry)) {
                        images.addElement(entry);
                    }
                }
            } finally {
                folder.close();
            }
            show(name, true);
            Display.getDisplay(midlet).setCurrent(this);
        } catch (Exception e) {
            fail(e);
        }
    }

    /**
     * Ends the slideshow.
     */
    public void stop() {
        Timer timer = slideTimer;
        slideTimer = null;
        if (timer != null) {
            timer.cancel();
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            stop();
            restoreTitle();
            Display.getDisplay(midlet).setCurrent(list);
        }
    }

    protected void keyPressed(int keyCode) {
        // The number keys are tested first, as phones also map 2, 4, 6 and 8 to game actions.
        switch (keyCode) {
            case KEY_NUM1:
                step(-1, false);
                break;
            case KEY_NUM3:
                step(1, false);
                break;
            case KEY_NUM2:
                if (image != null) {
                    midlet.showAlert(name + "\n" + image.getWidth() + " x " + image.getHeight() + " pixels\n"
                            + fileSize + " bytes", AlertType.INFO, this);
                }
                break;
            case KEY_NUM4:
                step(-1, true);
                break;
            case KEY_NUM6:
                step(1, true);
                break;
            case KEY_NUM5:
                if (slideTimer != null) {
                    stop();
                } else {
                    long period = Math.max(1, midlet.SLIDE_INT) * 1000L;
                    slideTimer = new Timer();
                    slideTimer.schedule(new TimerTask() {
                        public void run() {
                            step(1, true);
                        }
                    }, period, period);
                }
                break;
            case KEY_NUM7:
                zoom = Math.min(800, zoom * 2);
                break;
            case KEY_NUM9:
                zoom = Math.max(25, zoom / 2);
                break;
            case KEY_NUM8:
                zoom = 100;
                break;
            default:
                keyRepeated(keyCode);
        }
        repaint();
    }

    /**
     * A held direction key keeps moving the image that way, an eighth of the screen a step.
     */
    protected void keyRepeated(int keyCode) {
        if (image == null || keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return;
        }
        int dx = Math.max(1, getWidth() * 100 / 8 / zoom);
        int dy = Math.max(1, getHeight() * 100 / 8 / zoom);
        switch (getGameAction(keyCode)) {
            case LEFT:
                centerX = Math.min(image.getWidth(), centerX + dx);
                break;
            case RIGHT:
                centerX = Math.max(0, centerX - dx);
                break;
            case UP:
                centerY = Math.min(image.getHeight(), centerY + dy);
                break;
            case DOWN:
                centerY = Math.max(0, centerY - dy);
                break;
            default:
                return;
        }
        repaint();
    }

    protected void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        g.setColor(0x000000);
        g.fillRect(0, 0, w, h);
        Image img = image;
        if (img == null) {
            return;
        }
        if (zoom == 100) {
            g.drawImage(img, w / 2 - centerX, h / 2 - centerY, Graphics.TOP | Graphics.LEFT);
            return;
        }
        // Only the part of the image that falls on the screen is resampled, nearest pixel.
        int left = centerX - w * 50 / zoom;
        int top = centerY - h * 50 / zoom;
        int rx = Math.max(0, left);
        int ry = Math.max(0, top);
        int rw = Math.min(img.getWidth(), left + w * 100 / zoom + 1) - rx;
        int rh = Math.min(img.getHeight(), top + h * 100 / zoom + 1) - ry;
        if (rw <= 0 || rh <= 0) {
            return;
        }
        int[] src = new int[rw * rh];
        img.getRGB(src, 0, rw, rx, ry, rw, rh);
        int dw = Math.max(1, rw * zoom / 100);
        int dh = Math.max(1, rh * zoom / 100);
        int[] dst = new int[dw * dh];
        for (int y = 0; y < dh; y++) {
            int row = (y * 100 / zoom) * rw;
            for (int x = 0; x < dw; x++) {
                dst[y * dw + x] = src[row + x * 100 / zoom];
            }
        }
        // An image, not drawRGB, so that the clip and the translation apply on every phone.
        g.drawImage(Image.createRGBImage(dst, dw, dh, true), w / 2 + (rx - centerX) * zoom / 100,
                h / 2 + (ry - centerY) * zoom / 100, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Shows the image by places away in the folder. An image step keeps the zoom and stops at the
     * first and last image; a slide step, as the slideshow makes, wraps around and resets the view.
     */
    private void step(int by, boolean slide) {
        int count = images.size();
        int index = images.indexOf(name) + by;
        if (slide && count > 0) {
            index = (index % count + count) % count;
        } else if (index < 0 || index >= count) {
            return;
        }
        try {
            show((String) images.elementAt(index), slide);
        } catch (Exception e) {
            fail(e);
        }
    }

    private synchronized void show(String file, boolean resetView) throws IOException {
        FileConnection connection = (FileConnection) Connector.open(folderUrl + file, Connector.READ);
        InputStream in = null;
        try {
            in = connection.openInputStream();
            image = Image.createImage(in);
            fileSize = connection.fileSize();
            name = file;
        } finally {
            if (in != null) {
                in.close();
            }
            connection.close();
        }
        if (resetView) {
            zoom = 100;
            centerX = image.getWidth() / 2;
            centerY = image.getHeight() / 2;
        } else {
            centerX = Math.min(centerX, image.getWidth());
            centerY = Math.min(centerY, image.getHeight());
        }
        setTitle(file);
        repaint();
    }

    /**
     * A file that is not a readable image ends the slideshow and is reported over the list.
     */
    private void fail(Exception e) {
        stop();
        restoreTitle();
        midlet.reportException(e, list);
    }

    /**
     * Gives the list its folder's title in place of "Loading...", as listDirectory names it.
     */
    private void restoreTitle() {
        String title = folderUrl.substring("file:///".length());
        if (!list.isRoot(title)) {
            title = title.substring(0, title.length() - 1);
            title = title.substring(title.lastIndexOf('/') + 1);
        }
        list.setTitle(title);
    }
}
