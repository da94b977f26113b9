package com.callazo.green.common;

/**
 * Base of the classes that read view source documents ("source.cjv", the XML entry of a view
 * file). Its subclass names the entry itself, so no member is defined here.
 */
public class CJVConstants {
}
