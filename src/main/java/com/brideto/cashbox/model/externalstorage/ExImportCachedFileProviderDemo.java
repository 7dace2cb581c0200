package com.brideto.cashbox.model.externalstorage;

import filestorage.CachedFileProvider;

/**
 * Adds nothing to CachedFileProvider and inherits all of its behaviour unchanged.
 */
public class ExImportCachedFileProviderDemo extends CachedFileProvider {
}
