/*
 * AWT panel that paints a single image at its top-left corner.
 */
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;

class ImagePanel extends Panel{
    Image image;
    public void paint(Graphics g) {
        // Null observer means a still-loading image triggers no later repaint.
        g.drawImage(image,0,0,null);
    }
    public ImagePanel(Image image){
        this.image=image;
    }
}
