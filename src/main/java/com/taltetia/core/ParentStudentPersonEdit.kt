package com.taltetia.core

import org.json.JSONObject

/**
 * Edit action for the person card; opens the student form on this child.
 */
class ParentStudentPersonEdit(private val model: TaltetiaModel, private val child: JSONObject) : () -> Unit {
    /**
     * Adapts the shared edit action to a no-argument callback bound to this child.
     */
    override fun invoke() = parentStudentDetailsEdit(model, child)
}
