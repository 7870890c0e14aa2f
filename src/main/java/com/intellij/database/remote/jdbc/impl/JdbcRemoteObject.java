package com.intellij.database.remote.jdbc.impl;

/**
 * The base of the server's own objects; the helpers get one as the exporter of the values they read.
 */
public abstract class JdbcRemoteObject {
}
