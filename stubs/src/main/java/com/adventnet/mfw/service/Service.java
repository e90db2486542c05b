/*
 * Stand-in for the host framework's service life-cycle interface: the host calls create, start,
 * stop and destroy in that order.
 */
package com.adventnet.mfw.service;

import com.adventnet.persistence.DataObject;

public interface Service {

    void create(DataObject serviceDO) throws Exception;

    void start() throws Exception;

    void stop() throws Exception;

    void destroy() throws Exception;
}
