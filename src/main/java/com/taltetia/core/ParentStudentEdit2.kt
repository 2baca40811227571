package com.taltetia.core

import org.json.JSONObject

class ParentStudentEdit2(private val model: TaltetiaModel, private val child: JSONObject) : () -> Unit {
    /**
     * Adapts the shared edit action to a no-argument callback bound to this child.
     */
    override fun invoke() = `ParentStudentDetails$edit`(model, child)
}
