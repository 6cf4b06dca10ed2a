package com.evdarix.lib.mlkc.dependencies.repository

/**
 * Marker interface for repositories.
 */
interface IRepository {
}
