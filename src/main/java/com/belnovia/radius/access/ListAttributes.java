package com.belnovia.radius.access;

/**
 * The type of WikidAccess4's listattributes field, which nothing reads or writes: the list form
 * of the return attributes is built by WikidAccess4.addListAttributes.
 */
public class ListAttributes {
}
