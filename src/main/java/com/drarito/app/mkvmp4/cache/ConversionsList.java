package com.drarito.app.mkvmp4.cache;

import com.drarito.app.mkvmp4.model.Conversion;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The conversions of this run, shared by the converter, the service and the conversions screen.
 */
public class ConversionsList {
	private static final ConversionsList INSTANCE = new ConversionsList();

	public final List<Conversion> conversion = new CopyOnWriteArrayList<Conversion>();

	public static ConversionsList instance() {
		return INSTANCE;
	}
}
