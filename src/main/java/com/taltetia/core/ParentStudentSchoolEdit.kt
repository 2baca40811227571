package com.taltetia.core

import org.json.JSONObject

/**
 * Edit action for the school card; opens the student form on this child.
 */
class ParentStudentSchoolEdit(private val model: TaltetiaModel, private val child: JSONObject) : () -> Unit {
    /**
     * Same edit action as the other adapters, bound to this model and child.
     */
    override fun invoke() = parentStudentDetailsEdit(model, child)
}
