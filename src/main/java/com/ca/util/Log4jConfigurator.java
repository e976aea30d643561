package com.ca.util;

import java.io.File;
import java.net.URL;

import org.apache.log4j.spi.LoggerRepository;
import org.apache.log4j.xml.DOMConfigurator;

/*
 * This class inherits from DOMConfigurator and overrides doConfigure
 * to configure log4j from the file and watch it for changes.
 */
public class Log4jConfigurator extends DOMConfigurator {

    public Log4jConfigurator() {

    }

    public void doConfigure(URL url, LoggerRepository repository) {
        // The repository argument is not used. configureAndWatch starts log4j's own watchdog,
        // which polls the file at its default delay.
        File file = new File(url.getPath());
        DOMConfigurator.configureAndWatch(file.getAbsolutePath());
    }

}
