/*
 * Plain enumeration of media kinds with no fields or behaviour of its own.
 */
package com.telrilio.mymediapro.model;

/**
 * Kind of media a page, folder or favourite belongs to; name() is what the favourites table stores
 * in its type column.
 */
public enum MediaType {
	MUSIC, VIDEO, PHOTO, FILES, ALL_TYPES
}
