/*
 * Loads icon images by name through Files.load and caches them per name, with one map per variant.
 * The public get methods are synchronized on the class, and the private variant builders run only
 * beneath get(name, special), so all four maps are touched under that one lock. Linked and
 * forbidden variants overlay a small named icon onto the base icon with mergeIcons. The grayed
 * variant converts a buffered copy of the base image to a gray color space.
 */
package com.dorsavia.swing;

import com.dorsavia.io.Files;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Label;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.RescaleOp;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/** Load and cache Icons, optionally in a linked, forbidden or grayed variant.
*/
public class Icons {
	private final static Log log= Logging.get(Icons.class);
	private Icons() { }

	/**
	 * Selector values for get(name, special); any value outside these falls through to the plain
	 * icon.
	 */
	public final static int NORMAL= 0, LINK= 1, FORBIDDEN= 2, GRAYED= 3;

	public final static synchronized Icon get(String name, int special) {
		switch (special) {
		case LINK:
			return getLinked(name);
		case FORBIDDEN:
			return getForbidden(name);
		case GRAYED:
			return getGrayed(name);
		case NORMAL: default:
			return get(name);
		}
	}

	private static Icon getLinked(String name) {
		if (name==null) throw new NullPointerException();
		Icon i= linked.get(name);
		if (i!=null) return i;
		Icon normal= get(name);
		Icon link= get("minilink");
		i= mergeIcons(normal, link);
		linked.put(name, i);
		return i;
	}

	private static Icon getForbidden(String name) {
		if (name==null) throw new NullPointerException();
		Icon i= forbidden.get(name);
		if (i!=null) return i;
		Icon normal= get(name);
		Icon other= get("miniWarning");
		i= mergeIcons(normal, other);
		forbidden.put(name, i);
		return i;
	}

	private static Icon getGrayed(String name) {
		if (name==null) throw new NullPointerException();
		Icon i= grayed.get(name);
		if (i!=null) return i;
		Icon normal= get(name);
		// A missing base icon is not cached here, so each later call for that name retries the
		// lookup.
		if (normal == null) return null;
		i= makeGray(buildImageIcon(normal));
		grayed.put(name, i);
		return i;
	}

	public final static synchronized Icon get(String name) {
		if (name==null) throw new NullPointerException();

		// containsKey rather than a null check, so a name that failed to load stays cached as null
		// and is not searched for again.
		if (normal.containsKey(name)) {
			return normal.get(name);
		}

		log.debug("Loading icon ["+name+"]");
		Icon i= load(name);
		normal.put(name, i);
		return i;
	}

	private final static synchronized Icon load(String name) {
		// The empty suffix is tried first, so a name that already carries an extension loads as
		// given; the first suffix that reads successfully wins.
		for (int i=0; i<EXTENSIONS.length; i++) {
			try {
				// An absent file moves on silently to the next suffix; other read errors are
				// printed and also move on.
				byte[] buf= Files.load(name+EXTENSIONS[i]);
				return new ImageIcon(buf);
			} catch (FileNotFoundException e) {
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		return null;
	}

	/** merge two Icons together into one Icon */
	public static ImageIcon mergeIcons(Icon first, Icon second) {
		if (first == null && second == null) return null;
		if (second == null) return buildImageIcon(first);
		if (first  == null) return buildImageIcon(second);

		// The canvas takes the first icon's size, so any part of the second icon beyond it is
		// clipped.
		BufferedImage image= new BufferedImage(first.getIconWidth(), first.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d= (Graphics2D) image.getGraphics();
		// The label serves only as the component argument that paintIcon requires.
		Component FOO_COMP= new Label();

		first.paintIcon(FOO_COMP, g2d, 0, 0);
		// Places the second icon at the bottom-left corner: with the first icon 16 high and the
		// second 8 high, it is drawn at y=8.
		second.paintIcon(FOO_COMP, g2d, 0, first.getIconHeight()-second.getIconHeight());
		g2d.dispose();

		return new ImageIcon(image);
	}

        public static ImageIcon getBrightnessCorrectedIcon(ImageIcon icon, float factorRed, float factorGreen, float factorBlue) {
            if (icon == null) return null;
	    Image image= icon.getImage();
	    BufferedImage originalImage= buildBufferedImage(image);
            // adjust brightness
            RescaleOp op = new RescaleOp(new float[]{factorRed, factorGreen, factorBlue, 1f}, new float[]{0f, 0f, 0f, 0f}, null);
            // The four factors scale red, green, blue and alpha of the ARGB copy, with alpha fixed
            // at 1 and zero offsets; a red of 100 with factorRed 1.5 becomes 150, and results
            // clamp at 255.
            BufferedImage filteredImage = op.filter(originalImage, null);
            return new ImageIcon(filteredImage);
        }

	/** make an Image Icon grey/gray */
	public static ImageIcon makeGray(ImageIcon icon) {
		if (icon == null) return null;

		Image image= icon.getImage();
		BufferedImage originalImage= buildBufferedImage(image);

		ColorConvertOp grayOp= new ColorConvertOp(ColorSpace.getInstance(ColorSpace.CS_GRAY),null);
		// A null destination makes the filter allocate a new image, so the icon passed in is left
		// unchanged.
		BufferedImage grayImage = grayOp.filter(originalImage, null);
		return new ImageIcon(grayImage);
	}

	public static ImageIcon buildEmptyIcon(int width, int height) {
		BufferedImage image= new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		return new ImageIcon(image);
	}

	public static ImageIcon buildImageIcon(Icon icon) {
		if (icon instanceof ImageIcon) {
			return (ImageIcon) icon;
		} else {
			BufferedImage image= new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
			return new ImageIcon(image);
		}
	}

	public static BufferedImage buildBufferedImage(Image image) {
		// Redraws any Image into an ARGB buffer so the rescale and color-convert filters get a
		// known pixel layout.
		BufferedImage bufImage= new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g= bufImage.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return bufImage;
	}

	/**
	 * Values may be null for names that failed to load.
	 */
	private final static HashMap<String,Icon> normal= new HashMap<>();
	private final static HashMap<String,Icon> forbidden= new HashMap<>();
	private final static HashMap<String,Icon> linked= new HashMap<>();
	private final static HashMap<String,Icon> grayed= new HashMap<>();
	private final static String[] EXTENSIONS= {"", ".jpg", ".png", ".gif", ".JPG", ".PNG", ".GIF"};

}
