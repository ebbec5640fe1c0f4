package com.torvatix.model;

/**
 * Item of the JSON array that the start endpoints take as their body.
 */
public class RFile {

}
