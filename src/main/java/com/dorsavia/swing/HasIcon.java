package com.dorsavia.swing;

import javax.swing.Icon;

/**
 * Interface for built-in or custom things which have an associated icon that interested subclasses can return.
 */
public interface HasIcon {
	/**
	 * The icon for this object, as chosen by the implementing class.
	 */
	Icon getIcon();
}
