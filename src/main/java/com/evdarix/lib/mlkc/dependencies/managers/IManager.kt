/*
 * Empty interface that the article and feed manager interfaces extend as a shared type.
 */
package com.evdarix.lib.mlkc.dependencies.managers

interface IManager {
}
