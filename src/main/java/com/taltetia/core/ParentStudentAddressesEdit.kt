package com.taltetia.core

import org.json.JSONObject

/**
 * Edit action for the addresses card; opens the student form on this child.
 */
class ParentStudentAddressesEdit(private val model: TaltetiaModel, private val child: JSONObject) : () -> Unit {
    /**
     * Runs the shared edit action for this child when invoked without arguments.
     */
    override fun invoke() = parentStudentDetailsEdit(model, child)
}
