package org.talend.configurator.provisional.configurator;

import java.io.IOException;
import java.net.URL;

/*
 * Base interface for the configurator.
 */
public interface Configurator {

	/**
	 * Configure the application.
	 * 
	 * @throws IOException
	 */
	public void applyConfiguration(URL url) throws IOException;

	/**
	 * Configure the application based on the previous state.
	 * 
	 * @throws IOException
	 */
	public void applyConfiguration() throws IOException;

	/**
	 * Return the URL specified to be used for the configuration.
	 */
	public URL getUrlInUse();

}
