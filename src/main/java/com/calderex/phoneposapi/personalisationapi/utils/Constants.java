/*
 * An empty interface that declares no constants or methods.
 */
package com.calderex.phoneposapi.personalisationapi.utils;

public interface Constants {}
