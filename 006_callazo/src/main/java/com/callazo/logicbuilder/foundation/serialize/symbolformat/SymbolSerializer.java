package com.callazo.logicbuilder.foundation.serialize.symbolformat;

/**
 * The serializer of the symbol format (a program saved for use as a symbol). Its reading and
 * writing are not in the tree yet; the native serializer only tells its files apart by this class.
 */
public class SymbolSerializer {
}
