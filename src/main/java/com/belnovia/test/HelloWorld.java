/*
 * Writes to standard output, standard error and the Log4j logger in turn, logs one line read from
 * standard input, then reports a made-up exception through both the logger and standard error.
 */
package com.belnovia.test;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HelloWorld {
    private final static Logger logger = LogManager.getLogger();

    public static void main(String[] args) throws IOException {
        System.out.println("Hello World!");
        System.err.println("Hello Error!");
        logger.info("This should go to some other logger!");
        logger.info("Got args: "+Arrays.toString(args));
        System.out.print("Enter something: ");
        // At end of input readLine returns null, which is then logged as "Got input: null".
        String input = new BufferedReader(new InputStreamReader(System.in)).readLine();
        logger.info("Got input: "+input);
        RuntimeException r = new RuntimeException("Fake Exception!");
        logger.warn(r,r);
        r.printStackTrace();
    }
}
