package io.fenteno.views.template.models

/** The style of a component whose JSON gives none for its normal state: every value unset. */
class DefaultStyle : Style()
