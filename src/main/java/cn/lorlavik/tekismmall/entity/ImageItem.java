/*
 * Public mutable fields that the picker reads and sets directly, with no accessors.
 */
package cn.lorlavik.tekismmall.entity;

/**
 * A local gallery image for the picker grid; imagePath also tags its view.
 */
public class ImageItem {

	public String imagePath;

	public String thumbnailPath;

	public boolean isSelected;

}
