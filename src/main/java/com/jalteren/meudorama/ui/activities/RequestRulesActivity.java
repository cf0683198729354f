/*
 * Shows the rules for asking for a title to be added, with key parts highlighted, and reports to
 * the launching activity whether the user accepted them. onCreate inflates the layout, binds the
 * views, builds the styled text and then wires the two buttons. The accept button finishes with
 * RESULT_OK. The back arrow and the system back action both finish with RESULT_CANCELED.
 */
package com.jalteren.meudorama.ui.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalteren.meudorama.R;

public class RequestRulesActivity extends AppCompatActivity {

    private TextView tvRulesContent;

    private TextView btnAcceptRules;

    private ScrollView scrollViewRules;

    private ImageView btnBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_rules);

        // View lookup must run first, because the setup methods below use these fields and would
        // otherwise get null views.
        initViews();
        setupRulesContent();
        setupAcceptButton();
        setupBackButton();
    }

    private void initViews() {
        tvRulesContent = findViewById(R.id.tv_rules_content);
        btnAcceptRules = findViewById(R.id.btn_accept_rules);
        scrollViewRules = findViewById(R.id.scroll_view_rules);
        btnBack = findViewById(R.id.btn_back);
    }

    /**
     * Builds a SpannableString from the fixed rules text and adds an orange bold span pair for the
     * heading, each rule number and each key phrase.
     */
    private void setupRulesContent() {
        String rulesText = "📜 REGRAS PARA O DORAMA SER ADICIONADO NO APP\n\n" +
                "1° O pedido só será considerado se atingir 3000 votos dentro do aplicativo.\n\n" +
                "2° Cada pessoa pode votar apenas 1 vez por título. Não é possível repetir o voto para o mesmo pedido.\n\n" +
                "3° Não serão aceitos pedidos de conteúdos que ainda não foram lançados oficialmente.\n\n" +
                "4° É proibido solicitar conteúdo pornográfico ou semelhante (hentai, cenas explícitas, etc).\n\n" +
                "5° Não serão aceitos conteúdos com violência extrema ou discurso de ódio.\n\n" +
                "6° O conteúdo precisa estar disponível para download na internet. Caso contrário, ele não será postado.\n\n" +
                "7° Só serão aceitos pedidos de doramas, filmes e séries asiáticas (coreanas, chinesas, japonesas, tailandesas, etc). Pedidos de séries não asiáticas não serão incluídos.\n\n" +
                "8° Os pedidos aprovados serão adicionados ao app conforme a disponibilidade de tempo. Contamos com a sua compreensão e paciência!\n\n" +
                "9° Comentários ofensivos ou desrespeitosos podem resultar em bloqueio no app.\n\n" +
                "10° Ao fazer um pedido, você declara que leu e concorda com todas as regras acima.";

        SpannableString spannableString = new SpannableString(rulesText);

        ForegroundColorSpan orangeColor = new ForegroundColorSpan(Color.parseColor("#ffa100"));
        // The range 0 to 45 covers exactly the heading line before its first newline: the emoji
        // takes two UTF-16 chars, then 43 more letters and spaces follow. Editing the heading
        // means recounting this end offset.
        spannableString.setSpan(orangeColor, 0, 45, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, 45, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Each span pair is placed at the first match from indexOf only. "1°" first matches at
        // rule 1, before the "1°" inside "10°", and "10°" then matches rule 10 by itself.
        String[] numbers = {"1°", "2°", "3°", "4°", "5°", "6°", "7°", "8°", "9°", "10°"};
        for (String number : numbers) {
            int startIndex = rulesText.indexOf(number);
            // A missing term returns -1 and is skipped rather than passing a negative start to
            // setSpan.
            if (startIndex != -1) {
                int endIndex = startIndex + number.length();
                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#ffa100")),
                        startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
                        startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        // Each term needs to match the rules text exactly, including accents. A term that no
        // longer matches is silently left unstyled. "não asiáticas" first appears in rule 7's last
        // sentence, not in "séries asiáticas".
        String[] importantTerms = {
                "3000 votos", "apenas 1 vez por título",
                "conteúdos que ainda não foram lançados oficialmente",
                "conteúdo pornográfico ou semelhante",
                "violência extrema ou discurso de ódio",
                "disponível para download na internet",
                "doramas, filmes e séries asiáticas", "não asiáticas",
                "bloqueio no app", "leu e concorda com todas as regras acima"
        };

        for (String term : importantTerms) {
            int startIndex = rulesText.indexOf(term);
            if (startIndex != -1) {
                int endIndex = startIndex + term.length();
                // A new span object is created for every range, because reusing one span instance
                // with setSpan moves it instead of adding a second range.
                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#ffa100")),
                        startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
                        startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        tvRulesContent.setText(spannableString);
    }

    private void setupAcceptButton() {
        btnAcceptRules.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result carries no extras, so the caller only checks the result code.
                Intent resultIntent = new Intent();
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });
    }

    private void setupBackButton() {
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /**
     * setResult is called before super, because super finishes the activity and a result set after
     * that would not reach the caller.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
