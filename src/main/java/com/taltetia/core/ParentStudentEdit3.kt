package com.taltetia.core

import org.json.JSONObject

class ParentStudentEdit3(private val model: TaltetiaModel, private val child: JSONObject) : () -> Unit {
    /**
     * Same edit action as the other adapters, bound to this model and child.
     */
    override fun invoke() = `ParentStudentDetails$edit`(model, child)
}
