package com.app.phlebio.service

/**
 * The shift's location service under the name MainActivity uses: the same service as NewLocationService,
 * so a start or stop from either screen reaches the one running service.
 */
typealias LocationService = NewLocationService
