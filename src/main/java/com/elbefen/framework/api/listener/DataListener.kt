/*
 * Empty marker type at the root of the data listener hierarchy.
 */
package com.elbefen.framework.api.listener

interface DataListener
