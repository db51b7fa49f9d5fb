package com.fensaro.kodemirror.view

/**
 * Describes the properties of a bidi isolate (i.e. a region of text
 * that needs to be treated as its own unit for bidi processing).
 *
 * - [from] and [to] bound the isolate
 * - [direction] indicates whether the isolate has RTL or LTR direction
 */
data class Isolate(val from: Int, val to: Int, val direction: Direction)

enum class Direction { LTR, RTL }
