/*
 * One process-wide, mutable, unsynchronized list shared by every user.
 */
package cn.lorlavik.tekismmall.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 已选中图片的路径
 */
public class Bimp {
	public static List<String> selectedPaths = new ArrayList<String>();
}
