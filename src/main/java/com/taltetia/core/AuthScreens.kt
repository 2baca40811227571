/*
 * Builds the driver-side login and sign-up screens in Compose. Parent accounts are handed to
 * ParentLogin and ParentRegistration before any field state is created. Each screen keeps its form
 * inputs in rememberSaveable state, so typed values survive configuration changes. It passes them
 * to the model's login or register call only when the button's enabling check passes.
 * BusIllustration is a scalable decorative drawing shown at the bottom of the login page.
 */
package com.taltetia.core

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taltetia.platform.json

@Composable fun LoginScreen(model: TaltetiaModel, onRegister: () -> Unit, onForgot: () -> Unit) {
    // Parent sessions get their own screen, and the return skips everything below, including the
    // saveable email and password state.
    if (model.isParent) { ParentLogin(model, onRegister, onForgot); return }
    var email by rememberSaveable { mutableStateOf("") }; var password by rememberSaveable { mutableStateOf("") }
    Page("") {
        Column(Modifier.fillMaxWidth(),horizontalAlignment=Alignment.CenterHorizontally){Icon(TaltetiaIcons.directionsBus,null,Modifier.size(64.dp),tint=yellow);Text("taltetia",color=navy,fontSize=43.sp,fontWeight=FontWeight.ExtraBold);Text(if(model.isParent)"App dos pais e responsáveis" else "App do motorista",color=muted,fontSize=13.sp)}
        Spacer(Modifier.height(14.dp)); Field("E-mail",email,{email=it}); Field("Senha",password,{password=it},secret=true); Text("Sessão protegida neste celular.",color=muted,fontSize=11.sp)
        // Entrar stays disabled until both fields hold a non-whitespace character; "   " counts as
        // blank. Beyond that, the raw strings go to model.login unchanged.
        ActionButton("Entrar",{model.login(email,password)},enabled=email.isNotBlank()&&password.isNotBlank()); TextButton(onForgot,Modifier.fillMaxWidth()){Text("Esqueci a senha",color=navy,fontWeight=FontWeight.Bold)}
        ActionButton(if(model.isParent)"Criar conta" else "Criar conta transportador",onRegister,secondary=true)
        Hint("Ambiente de teste • testserver.example. Use as credenciais fornecidas para seu perfil.")
        BusIllustration()
    }
}

/**
 * Every shape is placed as a fraction of the canvas width w and height h, so the bus scales with
 * the available width. For example, the four windows start at w*(.29+i*.105), which for i=3 is
 * .605w, and each is .075w wide. The last one therefore ends at .68w, inside the body that spans
 * .25w to .75w. The wheel centres at .8h sit on the top edge of the ground strip.
 */
@Composable fun BusIllustration() = Canvas(Modifier.fillMaxWidth().height(110.dp).background(Color(0xFFFFFBEC),RoundedCornerShape(15.dp))){val w=size.width;val h=size.height;drawCircle(Color(0xFFFFF0BC),h*.7f,Offset(w*.85f,h*.7f));drawRect(Color(0xFFDFEEDC),Offset(0f,h*.8f),Size(w,h*.2f));drawRoundRect(yellow,Offset(w*.25f,h*.3f),Size(w*.5f,h*.5f),CornerRadius(12f));repeat(4){i->drawRoundRect(navy,Offset(w*(.29f+i*.105f),h*.38f),Size(w*.075f,h*.2f),CornerRadius(5f))};drawCircle(navy,h*.105f,Offset(w*.35f,h*.8f));drawCircle(navy,h*.105f,Offset(w*.65f,h*.8f))}

@Composable fun RegisterScreen(model: TaltetiaModel, onBack: () -> Unit) {
    if (model.isParent) { ParentRegistration(model, onBack); return }
    // Seven separate saveable fields keep each input through recreation, including the company and
    // document fields used only for transporters.
    var name by rememberSaveable { mutableStateOf("") }; var email by rememberSaveable { mutableStateOf("") }; var phone by rememberSaveable { mutableStateOf("") }; var password by rememberSaveable { mutableStateOf("") }; var confirm by rememberSaveable { mutableStateOf("") }; var company by rememberSaveable { mutableStateOf("") }; var cpf by rememberSaveable { mutableStateOf("") }
    Page("", "") {
        Row(verticalAlignment=Alignment.CenterVertically){IconButton(onBack){Icon(TaltetiaIcons.arrowBack,"Voltar",tint=navy)};Text("Criar conta",fontSize=17.sp,fontWeight=FontWeight.Bold)}
        RegistrationSteps(0); Field(if(model.isParent)"Nome do responsável" else "Nome completo",name,{name=it}); Field("Telefone",phone,{phone=it},numeric=true); Field("E-mail",email,{email=it}); Field("Senha",password,{password=it},secret=true); Text("12 caracteres, maiúscula, minúscula e número.",color=muted,fontSize=11.sp); Field("Confirmar senha",confirm,{confirm=it},secret=true)
        // Company name and CPF/CNPJ are collected only for non-parent accounts, and the enabling
        // check below does not require either of them.
        if(!model.isParent){Field("Nome da empresa",company,{company=it});Field("CPF/CNPJ • somente números",cpf,{cpf=it},numeric=true)}
        if(model.isParent)ParentCard(color=Color(0xFFF5F7FA)){Text("Trial inicial de 5 dias sem login retroativo")}else Hint("Seus dados serão utilizados para o acesso e a operação escolar. Este ambiente utiliza dados de teste.")
        // The payload starts with the shared keys, and apply then adds company_name and document
        // for transporters. Of the hinted password rules, only the 12-character minimum and the
        // match with the confirmation are checked here. For example, a 12-character password typed
        // identically twice enables the button, while 11 characters keep it disabled.
        ActionButton("Continuar",{model.register(json("name" to name,"email" to email,"phone" to phone,"password" to password,"password_confirmation" to confirm,"role" to if(model.isParent)"parent" else "transporter") .apply{if(!model.isParent){put("company_name",company);put("document",cpf)}})},enabled=name.isNotBlank()&&email.isNotBlank()&&phone.isNotBlank()&&password.length>=12&&password==confirm)
        ActionButton("Já tenho conta",onBack,secondary=true)
    }
}
