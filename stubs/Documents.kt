// A stand-in for the study server's document rendering, which can't be had here: a reviewer as a PDF
// (PDFBox) and a slide deck as a PPTX (Apache POI).
package stubs

import java.io.ByteArrayOutputStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts.FontName
import org.apache.poi.xslf.usermodel.SlideLayout
import org.apache.poi.xslf.usermodel.XMLSlideShow

/** Title, then the numbered questions with their choices; text wraps and pages break as needed. */
fun reviewerPdf(r: Reviewer): ByteArray = PDDocument().use { doc ->
    val plain = PDType1Font(FontName.HELVETICA)
    val bold = PDType1Font(FontName.HELVETICA_BOLD)
    val mono = PDType1Font(FontName.COURIER)
    var out: PDPageContentStream? = null
    var y = 0f
    fun clean(s: String, f: PDType1Font) = s.map { c -> if (runCatching { f.encode(c.toString()) }.isSuccess) c else '?' }.joinToString("")
    fun line(text: String, f: PDType1Font, size: Float, indent: Float = 0f) {
        if (out == null || y < 60f) {
            out?.close()
            val page = PDPage(PDRectangle.LETTER).also { doc.addPage(it) }
            out = PDPageContentStream(doc, page); y = 740f
        }
        out.run { beginText(); setFont(f, size); newLineAtOffset(50f + indent, y); showText(clean(text, f)); endText() }
        y -= size * 1.5f
    }
    fun para(text: String, f: PDType1Font, size: Float, indent: Float = 0f) {
        var current = ""
        for (word in text.split(' ')) {
            val next = if (current.isEmpty()) word else "$current $word"
            if (current.isNotEmpty() && f.getStringWidth(clean(next, f)) / 1000 * size > 510f - indent) { line(current, f, size, indent); current = word }
            else current = next
        }
        line(current, f, size, indent)
    }
    para(r.title, bold, 18f)
    r.questions.forEachIndexed { i, q ->
        y -= 8f
        val lines = q.text.lines()
        if (q.preformatted) { line("${i + 1}.", plain, 11f); lines.forEach { line(it, mono, 10f, 16f) } }
        else para("${i + 1}. ${lines.joinToString(" ")}", plain, 11f)
        if (q.diagramSvg != null) line("(See the diagram in the app.)", plain, 9f, 16f)
        q.choices.forEachIndexed { c, choice -> para("${'A' + c}. $choice", plain, 11f, 16f) }
        if (q.choices.isEmpty()) line("Answer: ______________________________", plain, 11f, 16f)
    }
    out?.close()
    ByteArrayOutputStream().also { doc.save(it) }.toByteArray()
}

/** One title-and-content slide per deck slide: its title, and its bullets as paragraphs. */
fun deckPptx(d: Deck): ByteArray = XMLSlideShow().use { show ->
    val layout = show.slideMasters[0].getLayout(SlideLayout.TITLE_AND_CONTENT)
    for (s in d.slides) {
        val slide = show.createSlide(layout)
        slide.getPlaceholder(0).setText(s.title)
        val body = slide.getPlaceholder(1)
        body.clearText()
        s.bullets.forEach { body.addNewTextParagraph().addNewTextRun().setText(it) }
    }
    ByteArrayOutputStream().also { show.write(it) }.toByteArray()
}
