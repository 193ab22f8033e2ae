package com.tellavan.wonderros.component;

/** Adapter for a horizontal list; callers only declare a field of this type. */
public class HorizontalListViewAdapter {
}
