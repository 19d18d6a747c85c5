/*
 * Stand-in for the Koin 1.x name org.koin.dsl.module.module, which no registry serves: it builds a
 * koin-core-jvm module, whose single and factory definitions the callers use as they are.
 */
package org.koin.dsl.module

import org.koin.core.module.Module
import org.koin.dsl.ModuleDeclaration

fun module(moduleDeclaration: ModuleDeclaration): Module = org.koin.dsl.module(moduleDeclaration = moduleDeclaration)
