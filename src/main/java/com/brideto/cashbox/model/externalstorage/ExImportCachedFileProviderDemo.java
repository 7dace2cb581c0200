package com.brideto.cashbox.model.externalstorage;


/**
 * Adds nothing to ShareFileProvider and inherits all of its behaviour unchanged.
 */
public class ExImportCachedFileProviderDemo extends ShareFileProvider {
}
