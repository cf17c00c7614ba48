// Stand-in for the Telnetia app's backend, written for tests and the driver (not the real server).
// The AI analysis can't be had, so everything the app shows about a call (summary, insights,
// coaching scores, deal signals, objections, follow-up drafts, speaker shares) is computed here
// from the call's words with plain, deterministic rules: word counts, keyword lists and speaker
// share. Different words give different results; nothing is canned.
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a call's text into speaker segments and sentences, then derives the reported figures from
 * keyword hits over a normalised form of the words. of() returns null for wordless text; otherwise
 * split() runs before compute(), which fills the counts, the picked sentence lists and the labels
 * (emotion, intent, risk, success probability) that the output methods read. The agent is any
 * speaker whose label names an agent role, or else the first of two or more speakers, and everyone
 * else counts as customer. hits() matches keywords only as whole space-bounded words or phrases,
 * and insights() and deep() gather the outputs into response bodies.
 */
final class Analysis {
    // Keyword lists, written in normalised form (lower case, apostrophes dropped); a few Hindi terms too.
    static final List<String> PRICE = List.of("price", "prices", "pricing", "cost", "costs", "budget", "discount",
            "expensive", "cheap", "cheaper", "quote", "quotation", "rate", "fee", "fees", "invoice", "payment",
            "afford", "rupees", "dollars", "inr", "emi", "\u0915\u0940\u092e\u0924", "\u0926\u093e\u092e", "\u092a\u0948\u0938\u0947");
    static final List<String> OBJECTION = List.of("too expensive", "expensive", "not sure", "concern", "concerned",
            "worried", "competitor", "competitors", "not interested", "too busy", "think about it", "not now",
            "later", "hesitant", "problem", "issue", "cheaper", "risk", "too much");
    static final List<String> NEXT_STEP = List.of("demo", "meeting", "call back", "callback", "follow up", "followup",
            "send", "proposal", "schedule", "tomorrow", "next week", "trial", "contract", "sign", "email",
            "whatsapp", "visit", "onboarding", "\u0921\u0947\u092e\u094b", "\u0915\u0932", "\u092e\u0940\u091f\u093f\u0902\u0917");
    static final List<String> POSITIVE = List.of("great", "good", "interested", "love", "perfect", "yes", "sure",
            "excellent", "happy", "agree", "agreed", "thanks", "thank", "like", "awesome", "helpful", "sounds good", "deal",
            "\u0939\u093e\u0901", "\u0920\u0940\u0915", "\u0905\u091a\u094d\u091b\u093e");
    static final List<String> NEGATIVE = List.of("no", "not", "expensive", "problem", "issue", "unhappy", "cancel",
            "bad", "worried", "difficult", "never", "disappointed", "angry", "frustrated", "slow", "\u0928\u0939\u0940\u0902");
    static final List<String> URGENCY = List.of("urgent", "urgently", "asap", "today", "immediately", "this week",
            "deadline", "soon", "quickly", "right away");
    static final List<String> DECISION = List.of("decide", "decision", "approve", "approval", "boss", "manager",
            "team", "stakeholder", "stakeholders", "procurement", "legal", "director", "partner", "board");
    static final List<String> SELF_DECIDE = List.of("i decide", "my decision", "i can approve", "i approve",
            "i will sign", "ill sign", "i can sign", "i am the owner", "i own", "final say");
    static final List<String> HESITATION = List.of("um", "uh", "hmm", "maybe", "not sure", "i guess", "let me think",
            "perhaps", "probably", "i dont know");
    static final List<String> REJECT = List.of("not interested", "no thanks", "no thank you", "cancel", "stop calling",
            "dont call", "not for us");
    static final List<String> AGREEMENT = List.of("agree", "agreed", "decided", "confirmed", "go ahead", "lets do",
            "sounds good", "deal", "done");
    static final List<String> FILLERS = List.of("um", "uh", "basically", "actually", "you know");
    static final Set<String> AGENT_ROLES = Set.of("agent", "rep", "sales", "salesperson", "seller", "me",
            "executive", "caller", "advisor");
    static final Set<String> CUSTOMER_ROLES = Set.of("customer", "client", "prospect", "buyer", "lead", "speaker");
    static final Set<String> STOP = Set.of("this", "that", "with", "have", "will", "your", "from", "they", "them",
            "what", "when", "where", "which", "would", "could", "should", "there", "their", "about", "just", "been",
            "also", "then", "than", "into", "very", "really", "okay", "yeah", "well", "here", "know", "want",
            "need", "like", "think", "going", "make", "let", "lets", "can", "sure", "thanks", "thank", "hello",
            "good", "great", "much", "some", "more", "only", "does", "dont", "cant", "youre", "were", "its");
    static final Set<String> NOT_PRODUCTS = Set.of("minute", "minutes", "day", "days", "week", "weeks", "month",
            "months", "year", "years", "hour", "hours", "percent", "rupees", "dollars", "am", "pm", "of", "to",
            "and", "or", "in", "on", "at", "for", "k", "lakh", "lakhs", "times", "seconds");

    private static final Pattern LABEL = Pattern.compile("^\\s*(\\p{L}[\\p{L}.' -]{0,29}?)\\s*:\\s*(.*)$");
    private static final Pattern QTY = Pattern.compile("\\b(\\d{1,6})\\s+(\\p{L}[\\p{L}-]{1,30})");

    record Seg(String speaker, String text) {}

    record Sentence(String speaker, boolean customer, String text, String norm) {
        boolean has(List<String> keys) { return hits(norm, keys) > 0; }
    }

    final List<Seg> segs = new ArrayList<>();
    final List<Sentence> sentences = new ArrayList<>();
    final Map<String, int[]> speakers = new LinkedHashMap<>(); // label -> {words, turns}
    final Set<String> agentLabels = new LinkedHashSet<>();
    String contactName, agentName, language;
    int words;

    // Derived signals.
    int pos, neg, urgency, hesitation, questions, fillers, longestTurn;
    boolean rejected, selfDecides, othersDecide;
    List<Sentence> priceS, objectionS, nextS, urgencyS, decisionS, agreementS, interestS;
    String emotion, intent, risk, riskDescription, confidence;
    double emotionConfidence, intentConfidence;
    int successProbability;

    private Analysis() {}

    /** Reads the words of a comment; null when it holds no words (transcription fails). */
    static Analysis of(String comment) {
        if (comment == null || norm(comment).isBlank()) return null;
        Analysis a = new Analysis();
        a.split(comment);
        if (a.segs.isEmpty() || a.words == 0) return null;
        a.compute();
        return a;
    }

    // ---------------------------------------------------------------- parsing

    private void split(String comment) {
        String current = null;
        StringBuilder text = new StringBuilder();
        for (String raw : comment.replace("\r\n", "\n").replace('\r', '\n').split("\n")) {
            String line = raw.trim();
            if (line.isEmpty()) continue;
            Matcher m = LABEL.matcher(line);
            if (m.matches() && m.group(1).trim().split("\\s+").length <= 3 && !m.group(2).startsWith("//")) {
                if (current != null && text.length() > 0) segs.add(new Seg(current, text.toString().trim()));
                current = capitalise(m.group(1).trim());
                text.setLength(0);
                text.append(m.group(2));
            } else {
                if (current == null) current = "Speaker";
                text.append(text.length() > 0 ? " " : "").append(line);
            }
        }
        if (current != null && text.length() > 0) segs.add(new Seg(current, text.toString().trim()));
        segs.removeIf(s -> norm(s.text).isBlank());

        // Who is the agent: a label naming the role; else, with two or more speakers, the first one.
        for (Seg s : segs) if (AGENT_ROLES.contains(s.speaker.toLowerCase(Locale.ROOT))) agentLabels.add(s.speaker);
        Set<String> distinct = new LinkedHashSet<>();
        for (Seg s : segs) distinct.add(s.speaker);
        if (agentLabels.isEmpty() && distinct.size() >= 2) agentLabels.add(segs.get(0).speaker);
        for (String d : distinct) {
            boolean role = AGENT_ROLES.contains(d.toLowerCase(Locale.ROOT)) || CUSTOMER_ROLES.contains(d.toLowerCase(Locale.ROOT));
            if (agentLabels.contains(d)) { if (!role && agentName == null) agentName = d; }
            else if (!role && contactName == null) contactName = d;
        }

        for (Seg s : segs) {
            int w = wordCount(s.text);
            int[] st = speakers.computeIfAbsent(s.speaker, k -> new int[2]);
            st[0] += w;
            st[1]++;
            words += w;
            longestTurn = Math.max(longestTurn, w);
            boolean customer = !agentLabels.contains(s.speaker);
            for (String t : s.text.split("(?<=[.?!\u0964])\\s+")) {
                if (!norm(t).isBlank()) sentences.add(new Sentence(s.speaker, customer, t.trim(), norm(t)));
            }
        }
        language = comment.chars().anyMatch(c -> c >= 0x0900 && c <= 0x097F) ? "hi" : "en";
    }

    private void compute() {
        List<Sentence> cust = sentences.stream().filter(Sentence::customer).toList();
        if (cust.isEmpty()) cust = sentences; // a one-voice memo: judge its own words
        for (Sentence s : cust) {
            // A negated positive word ("not interested", "no thanks") does not count as positive.
            pos += hits(s.norm.replaceAll(" (not|no|dont|never|isnt|wasnt) \\p{L}+", " not "), POSITIVE);
            neg += hits(s.norm, NEGATIVE);
            hesitation += hits(s.norm, HESITATION);
            rejected |= s.has(REJECT);
            selfDecides |= s.has(SELF_DECIDE);
        }
        for (Sentence s : sentences) {
            urgency += hits(s.norm, URGENCY);
            fillers += hits(s.norm, FILLERS);
            if (!s.customer && s.text.endsWith("?")) questions++;
        }
        if (agentLabels.isEmpty()) questions = (int) sentences.stream().filter(s -> s.text.endsWith("?")).count();
        priceS = pick(sentences, PRICE);
        objectionS = pick(cust, OBJECTION);
        nextS = pick(sentences, NEXT_STEP);
        urgencyS = pick(sentences, URGENCY);
        decisionS = pick(sentences, DECISION);
        agreementS = pick(sentences, AGREEMENT);
        interestS = pick(cust, List.of("interested", "sounds good", "love", "perfect", "lets do", "go ahead"));
        othersDecide = cust.stream().anyMatch(s -> s.has(DECISION) && !s.has(SELF_DECIDE));
        int obj = objectionS.size(), nxt = nextS.size();

        if (pos >= 2 && neg >= 2 && Math.abs(pos - neg) <= 1) { emotion = "Mixed"; emotionConfidence = 0.6; }
        else if (pos > neg) emotion = "Positive";
        else if (neg > pos) emotion = "Negative";
        else emotion = "Neutral";
        if (!emotion.equals("Mixed")) emotionConfidence = round2(Math.min(0.95, 0.5 + 0.1 * Math.abs(pos - neg)));

        if (rejected) intent = "Rejecting";
        else if (nxt > 0 && pos >= neg && obj <= 1) intent = "Interested";
        else if (obj > 0 || hesitation >= 2) intent = "Hesitant";
        else intent = "Undecided";
        intentConfidence = round2(Math.min(0.95, 0.5 + 0.08 * (nxt + obj + hesitation + (rejected ? 3 : 0))));

        successProbability = clamp(50 + 8 * nxt + 4 * pos - 7 * obj - 5 * neg - 3 * hesitation
                + 5 * Math.min(urgency, 2) - (rejected ? 30 : 0), 3, 97);
        risk = successProbability < 40 ? "High" : successProbability < 70 ? "Medium" : "Low";
        List<String> why = new ArrayList<>();
        if (rejected) why.add("customer turned the offer down");
        if (obj > 0) why.add(obj + (obj == 1 ? " objection raised" : " objections raised"));
        if (nxt == 0) why.add("no next step agreed");
        if (!priceS.isEmpty()) why.add("pricing discussed");
        if (hesitation >= 2) why.add(hesitation + " hesitation markers");
        if (why.isEmpty()) why.add("clear next step and " + emotion.toLowerCase(Locale.ROOT) + " tone");
        riskDescription = capitalise(String.join(", ", why)) + ".";
        confidence = words >= 80 ? "high" : words >= 25 ? "medium" : "low";
    }

    // ---------------------------------------------------------------- outputs

    /** Seconds the words would take at 150 words a minute; used when the file has no duration. */
    int spokenSeconds() { return Math.max(1, (int) Math.ceil(words / 2.5)); }

    String transcript() {
        StringBuilder sb = new StringBuilder();
        boolean labelled = speakers.size() > 1 || !speakers.containsKey("Speaker");
        for (Seg s : segs) {
            if (sb.length() > 0) sb.append('\n');
            if (labelled) sb.append(s.speaker).append(": ");
            sb.append(s.text);
        }
        return sb.toString();
    }

    String customerLabel() { return contactName != null ? contactName : "the customer"; }

    int agentPct() {
        int w = 0;
        for (String a : agentLabels) w += speakers.getOrDefault(a, new int[2])[0];
        return words == 0 ? 0 : Math.round(100f * w / words);
    }

    List<String> topics() {
        Map<String, Integer> freq = new LinkedHashMap<>();
        Set<String> names = new LinkedHashSet<>();
        for (String sp : speakers.keySet()) names.addAll(List.of(norm(sp).trim().split(" ")));
        for (Sentence s : sentences)
            for (String w : s.norm.trim().split(" "))
                if (w.length() >= 4 && !STOP.contains(w) && !names.contains(w) && !w.chars().allMatch(Character::isDigit))
                    freq.merge(w, 1, Integer::sum);
        List<String> keys = new ArrayList<>(freq.keySet());
        // Most frequent first; ties keep the order of first appearance (the sort is stable).
        keys.sort((x, y) -> freq.get(y) - freq.get(x));
        return keys.subList(0, Math.min(5, keys.size()));
    }

    List<String> summary(int durationSeconds) {
        List<String> out = new ArrayList<>();
        String dur = clock(durationSeconds);
        if (speakers.size() >= 2) {
            String agent = agentLabels.isEmpty() ? "The agent" : String.join("/", agentLabels);
            out.add(String.join(" and ", speakers.keySet()) + " talked for " + dur + " (" + words + " words); "
                    + agent + " spoke " + agentPct() + "% of the time.");
        } else {
            out.add(speakers.keySet().iterator().next() + " recorded " + words + " words over " + dur + ".");
        }
        List<String> t = topics();
        if (!t.isEmpty()) out.add("Main topics: " + String.join(", ", t) + ".");
        if (!priceS.isEmpty()) out.add("Pricing came up: \"" + priceS.get(0).text + "\"");
        if (!objectionS.isEmpty()) out.add("Objection: \"" + objectionS.get(0).text + "\"");
        out.add(nextS.isEmpty() ? "No next step was agreed." : "Next step: \"" + nextS.get(0).text + "\"");
        out.add("Tone " + emotion.toLowerCase(Locale.ROOT) + ", intent " + intent.toLowerCase(Locale.ROOT)
                + ", success chance " + successProbability + "%.");
        return out;
    }

    String summaryText(int durationSeconds) { return String.join("\n", summary(durationSeconds)); }

    List<String> actionItems() {
        List<String> out = new ArrayList<>();
        for (Sentence s : nextS.subList(0, Math.min(3, nextS.size()))) out.add("Follow up on: " + s.text);
        if (!priceS.isEmpty() && nextS.stream().noneMatch(s -> s.norm.contains("quote") || s.norm.contains("send")))
            out.add("Send " + customerLabel() + " a written quote");
        for (Sentence s : objectionS.subList(0, Math.min(2, objectionS.size()))) out.add("Address the objection: " + s.text);
        if (out.isEmpty()) out.add("Book a follow-up call with " + customerLabel());
        return out;
    }

    List<String> hesitationMarkers() {
        List<String> out = new ArrayList<>();
        for (String h : HESITATION)
            for (Sentence s : sentences)
                if (s.customer && hits(s.norm, List.of(h)) > 0) { out.add(h); break; }
        return out;
    }

    List<String> decisions() {
        List<String> out = new ArrayList<>();
        for (Sentence s : agreementS) out.add(s.text);
        return out;
    }

    List<String> nextSteps() {
        List<String> out = new ArrayList<>();
        for (Sentence s : nextS) out.add(s.text);
        return out;
    }

    /** CallInsights of api/call/result. */
    Map<String, Object> insights(int durationSeconds, String generatedAt) {
        return Json.obj("summary", summary(durationSeconds), "emotion", emotion, "emotion_confidence", emotionConfidence,
                "intent", intent, "intent_confidence", intentConfidence, "success_probability", successProbability,
                "risk_level", risk, "risk_description", riskDescription, "action_items", actionItems(),
                "hesitation_markers", hesitationMarkers(), "keyword_topics", topics(),
                "llm_provider", "stub-rules", "llm_model", "keyword-rules-v1", "generated_at", generatedAt);
    }

    List<Map<String, Object>> speakerStats() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map.Entry<String, int[]> e : speakers.entrySet()) {
            double pct = words == 0 ? 0 : Math.round(1000.0 * e.getValue()[0] / words) / 10.0;
            out.add(Json.obj("speaker", e.getKey(), "role", agentLabels.contains(e.getKey()) ? "agent" : "customer",
                    "talk_pct", pct, "turns", e.getValue()[1], "words", e.getValue()[0]));
        }
        return out;
    }

    Map<String, Object> coach() {
        int agentPct = agentPct();
        int listening = agentLabels.isEmpty() ? 50 : clamp(100 - 2 * Math.abs(agentPct - 45), 0, 100);
        int discovery = clamp(questions * 20, 0, 100);
        int objections = objectionS.isEmpty() ? 80 : clamp(90 - 15 * objectionS.size() + 10 * Math.min(questions, 2), 0, 100);
        int closing = nextS.isEmpty() ? 35 : clamp(70 + 10 * nextS.size(), 0, 100);
        int clarity = clamp(100 - 10 * fillers - Math.max(0, longestTurn - 60) / 2, 0, 100);
        int overall = (listening + discovery + objections + closing + clarity) / 5;
        List<String> tips = new ArrayList<>();
        if (agentPct > 60) tips.add("You spoke " + agentPct + "% of the time; ask more and let " + customerLabel() + " talk.");
        if (questions < 2) tips.add("Ask at least two open questions to uncover needs.");
        if (!objectionS.isEmpty()) tips.add("Answer \"" + objectionS.get(0).text + "\" with proof or a smaller first step.");
        if (nextS.isEmpty()) tips.add("End the call with a dated next step.");
        if (fillers > 2) tips.add("Cut filler words (" + fillers + " heard).");
        if (tips.isEmpty()) tips.add("Good balance: keep the same structure on the next call.");
        return Json.obj("overall_score", overall, "talk_ratio_pct", agentPct, "questions_asked", questions,
                "filler_words", fillers, "longest_monologue_words", longestTurn,
                "scores", Json.obj("listening", listening, "discovery", discovery, "objection_handling", objections,
                        "closing", closing, "clarity", clarity),
                "tips", tips);
    }

    List<Map<String, Object>> dealSignals() {
        List<Map<String, Object>> out = new ArrayList<>();
        addSignals(out, priceS, "budget", PRICE);
        addSignals(out, nextS, "next_step", NEXT_STEP);
        addSignals(out, urgencyS, "timeline", URGENCY);
        addSignals(out, decisionS, "decision_process", DECISION);
        addSignals(out, interestS, "interest", POSITIVE);
        return out.size() > 8 ? out.subList(0, 8) : out;
    }

    private static void addSignals(List<Map<String, Object>> out, List<Sentence> from, String type, List<String> keys) {
        for (Sentence s : from) {
            String conf = !s.customer ? "low" : hits(s.norm, keys) >= 2 ? "high" : "medium";
            out.add(Json.obj("signal", s.text, "type", type, "confidence", conf));
        }
    }

    List<Map<String, Object>> objections() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Sentence s : objectionS) {
            String counter;
            if (s.has(PRICE) || s.has(List.of("too much", "cheaper")))
                counter = "Reframe the price against the value and ROI; offer a smaller starting plan.";
            else if (s.has(List.of("competitor", "competitors")))
                counter = "Ask what they value in the competitor and contrast on exactly those points.";
            else if (s.has(List.of("later", "not now", "too busy", "think about it")))
                counter = "Agree a specific date to revisit and send a short written recap.";
            else counter = "Acknowledge the concern and ask a clarifying question before answering.";
            out.add(Json.obj("raised", s.text, "counter_suggestion", counter));
        }
        return out;
    }

    List<Map<String, Object>> productMentions() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Sentence s : sentences) {
            Matcher m = QTY.matcher(s.text.toLowerCase(Locale.ROOT));
            while (m.find()) {
                if (NOT_PRODUCTS.contains(m.group(2))) continue;
                out.add(Json.obj("name", m.group(2), "qty", Integer.parseInt(m.group(1)), "context", s.text));
            }
        }
        return out;
    }

    Map<String, Object> nextBestAction() {
        if (rejected) return Json.obj("action", "Close the loop politely and set a reminder to check back in three months",
                "priority", "low", "why", "Customer said: " + first(pick(sentences, REJECT)));
        if (!objectionS.isEmpty()) return Json.obj("action", "Resolve the objection before pushing for a decision",
                "priority", "high", "why", "Customer said: " + objectionS.get(0).text);
        if (!nextS.isEmpty()) return Json.obj("action", "Confirm the agreed next step in writing today",
                "priority", "high", "why", "Agreed on the call: " + nextS.get(0).text);
        if (!priceS.isEmpty()) return Json.obj("action", "Send pricing and propose a concrete next step",
                "priority", "medium", "why", "Pricing came up: " + priceS.get(0).text);
        return Json.obj("action", "Book a follow-up call with " + customerLabel(), "priority", "medium",
                "why", "No next step or pricing was discussed.");
    }

    Map<String, Object> psychology() {
        int urg = clamp(25 * urgency, 0, 100);
        int priceSens = clamp(20 * (int) priceS.stream().filter(Sentence::customer).count()
                + (objectionS.stream().anyMatch(s -> s.has(PRICE)) ? 20 : 0), 0, 100);
        long custQuestions = sentences.stream().filter(s -> s.customer && s.text.endsWith("?")).count();
        String style = othersDecide ? "consensus" : custQuestions >= 2 ? "analytical"
                : (pos > neg && !nextS.isEmpty()) ? "decisive" : "cautious";
        return Json.obj("urgency", urg, "price_sensitivity", priceSens, "decision_style", style,
                "summary", "Urgency " + urg + "/100, price sensitivity " + priceSens + "/100, " + style
                        + " decision style; tone " + emotion.toLowerCase(Locale.ROOT) + ".");
    }

    Map<String, Object> followUps() {
        String who = contactName != null ? contactName : "there";
        String from = agentName != null ? agentName : "the Telnetia team";
        List<String> t = topics();
        String recap = t.isEmpty() ? "our conversation" : String.join(", ", t.subList(0, Math.min(3, t.size())));
        String step = nextS.isEmpty() ? "Could we book a short follow-up call this week?"
                : "As agreed: " + nextS.get(0).text;
        String email = "Hi " + who + ",\n\nThank you for your time today. We covered " + recap + ".\n"
                + (objectionS.isEmpty() ? "" : "You mentioned: \"" + objectionS.get(0).text + "\" - I will come back on that.\n")
                + step + "\n\nBest regards,\n" + from;
        String whatsapp = "Hi " + who + ", thanks for the call! Quick recap: " + recap + ". " + step;
        String sms = whatsapp.length() > 160 ? whatsapp.substring(0, 157) + "..." : whatsapp;
        return Json.obj("email", email, "whatsapp", whatsapp, "sms", sms);
    }

    Map<String, Object> decisionMaker() {
        if (selfDecides) return Json.obj("is_decision_maker", true, "evidence", first(pick(sentences, SELF_DECIDE)));
        if (othersDecide) return Json.obj("is_decision_maker", false,
                "evidence", first(pick(sentences.stream().filter(Sentence::customer).toList(), DECISION)));
        return Json.obj("is_decision_maker", false, "evidence", "No statement about who decides was made.");
    }

    /** DeepAnalysisResult (the shape the app's model classes describe). */
    Map<String, Object> deep(int durationSeconds) {
        return Json.obj("transcript", transcript(), "language", language, "language_detected", language,
                "language_meta", Json.obj("source_detected", language, "source_requested", "auto", "output", language,
                        "was_translated", false, "translation_failed", false,
                        "display", Json.obj("source", language, "output", language)),
                "summary", summaryText(durationSeconds), "deal_signals", dealSignals(),
                "customer_psychology", psychology(), "follow_up_drafts", followUps(),
                "product_mentions", productMentions(), "objections", objections(),
                "next_best_action", nextBestAction(), "decision_maker_assessment", decisionMaker(),
                "confidence_self_report", confidence,
                "transcribe_chain", List.of("stub-wav-icmt"), "analyze_chain", List.of("stub-keyword-rules"));
    }

    // ---------------------------------------------------------------- helpers

    static String norm(String s) {
        return " " + s.toLowerCase(Locale.ROOT).replace("'", "").replace("\u2019", "")
                .replaceAll("[^\\p{L}\\p{M}\\p{N}]+", " ").trim() + " ";
    }

    static int wordCount(String s) {
        String n = norm(s).trim();
        return n.isEmpty() ? 0 : n.split(" ").length;
    }

    /** How many times the keywords occur as whole words or phrases in a normalised text. */
    static int hits(String norm, List<String> keys) {
        int n = 0;
        for (String k : keys) {
            String needle = " " + k + " ";
            for (int i = norm.indexOf(needle); i >= 0; i = norm.indexOf(needle, i + 1)) n++;
        }
        return n;
    }

    private static List<Sentence> pick(List<Sentence> from, List<String> keys) {
        return from.stream().filter(s -> s.has(keys)).toList();
    }

    private static String first(List<Sentence> l) { return l.isEmpty() ? "" : l.get(0).text; }

    static String clock(int seconds) { return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60); }

    private static String capitalise(String s) {
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    private static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }

    private static double round2(double d) { return Math.round(d * 100) / 100.0; }
}
