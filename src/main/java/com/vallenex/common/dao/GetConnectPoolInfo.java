/*
 * Declares how to read a connection pool's total and active connection counts.
 */
package com.vallenex.common.dao;

public interface GetConnectPoolInfo {

    Integer getConnectTotalSize();

    Integer getConnectActiveSize();

}
