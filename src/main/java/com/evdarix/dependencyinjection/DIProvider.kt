/*
 * Contract for exposing one DIModule, and for building one.
 */
package com.evdarix.dependencyinjection

interface DIProvider {

    fun initDependenciesModule(): DIModule
    val dependencies: DIModule

}
