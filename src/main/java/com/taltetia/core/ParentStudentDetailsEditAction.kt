/*
 * Packages a model and child as a callable that runs parentStudentDetailsEdit when invoked.
 */
package com.taltetia.core

import org.json.JSONObject

internal class ParentStudentDetailsEditAction(
    private val model: TaltetiaModel,
    private val child: JSONObject,
) : () -> Unit {
    override fun invoke() {
        parentStudentDetailsEdit(model, child)
    }
}
