/*
 * Lists the environments whose URLs PropertiesUtil can select.
 */
package com.mobile.wmail.util

enum class Environment {
    TEST,
    PRODUCE,
    DEVELOP
}
