/*
 * Joins the v4 and v5 configuration contracts into one type for implementations.
 */
package com.evdarix.networking

import com.evdarix.networking.v4.configuration.IApiV4Configuration
import com.evdarix.networking.v5.configuration.IApiV5Configuration

interface IApiConfiguration : IApiV4Configuration, IApiV5Configuration
