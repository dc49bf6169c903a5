// The visitor's side of the contact forms: each form that the page lists in autoContactFrom (the
// plugin's head processor puts it there), built from its template's schema and sent to the
// plugin's public route, as an aside button that opens it or as a popup shown at once.
(() => {
  const API = "/apis/api.form.halo.run/v1alpha1/formTemplates";

  const field = (el) => {
    const type = el.$formkit || el.type || "text";
    let input;
    if (type === "textarea") {
      input = document.createElement("textarea");
    } else if (Array.isArray(el.options)) {
      input = document.createElement("select");
      el.options.forEach((o) => input.add(new Option(o.label ?? o, o.value ?? o)));
    } else {
      input = document.createElement("input");
      input.type = type;
    }
    input.name = el.name;
    input.required = String(el.validation || "").includes("required");
    const label = document.createElement("label");
    label.textContent = el.label || el.name;
    label.append(input);
    return label;
  };

  // The visitor's device, system and browser, read from the user agent by a few patterns of
  // the common ones (iOS and Android before the macOS and Linux they name too; Edge and Opera
  // before the Chrome, Chrome before the Safari they name too).
  const agent = navigator.userAgent;
  const first = (patterns) => {
    for (const [name, pattern] of patterns) {
      const match = agent.match(pattern);
      if (match) return { name, version: match[1]?.replace(/_/g, ".") };
    }
    return {};
  };
  const os = first([["iOS", /(?:iPhone|iPad|iPod).* OS (\d+[_\d]*)/], ["Android", /Android ([\d.]+)/],
    ["Windows", /Windows NT ([\d.]+)/], ["macOS", /Mac OS X ([\d_.]+)/], ["Linux", /Linux/]]);
  const browser = first([["Edge", /Edg\/([\d.]+)/], ["Opera", /OPR\/([\d.]+)/],
    ["Firefox", /Firefox\/([\d.]+)/], ["Chrome", /Chrome\/([\d.]+)/],
    ["Safari", /Version\/([\d.]+).*Safari/]]);
  const deviceType = /iPad|Tablet/.test(agent) || (os.name === "Android" && !/Mobile/.test(agent))
    ? "tablet" : /Mobi|iPhone|iPod/.test(agent) ? "mobile" : "desktop";

  const show = async ({ formId, displayFormConfig: display }) => {
    const res = await fetch(API + "?fieldSelector="
      + encodeURIComponent("metadata.name=" + formId), { credentials: "same-origin" });
    const template = res.ok && (await res.json()).items[0]?.formTemplate;
    if (!template) return;
    const spec = template.spec;
    const fields = (template.formSchema || []).filter((el) => el && el.name);

    const form = document.createElement("form");
    form.className = "contact-form";
    form.innerHTML = '<button type="button" class="contact-form-close">×</button><h3></h3>'
      + '<p></p><div></div><button type="submit"></button><p class="contact-form-note"></p>';
    form.querySelector("h3").textContent = spec.displayName || "";
    form.querySelector("p").textContent = spec.description || "";
    form.querySelector("div").append(...fields.map(field));
    form.querySelector("[type=submit]").textContent = spec.submitLabel || "Submit";
    const note = form.querySelector(".contact-form-note");
    form.querySelector(".contact-form-close").onclick = () => { form.hidden = true; };
    let started;
    form.addEventListener("focusin", () => { started = started || new Date(); });

    form.onsubmit = async (event) => {
      event.preventDefault();
      const params = new URLSearchParams(location.search);
      const utm = (name) => params.get("utm_" + name) || undefined;
      const body = {
        entries: fields.map((el) => {
          const input = form.elements[el.name];
          return { name: el.name, label: el.label,
            value: input.type === "checkbox" ? String(input.checked) : input.value };
        }),
        trackingInfo: { utmSource: utm("source"), utmMedium: utm("medium"),
          utmCampaign: utm("campaign"), utmTerm: utm("term"), utmContent: utm("content"),
          landingPage: location.href, referrer: document.referrer || undefined },
        userAccessInfo: { screenResolution: screen.width + "x" + screen.height,
          language: navigator.language,
          timezone: Intl.DateTimeFormat().resolvedOptions().timeZone, deviceType,
          os: os.name, osVersion: os.version, browser: browser.name,
          browserVersion: browser.version },
        startDateTime: (started || new Date()).toISOString(),
        endDateTime: new Date().toISOString(),
      };
      const answer = await fetch(API + "/" + encodeURIComponent(formId) + "/entries", {
        method: "POST", credentials: "same-origin",
        headers: { "Content-Type": "application/json" }, body: JSON.stringify(body),
      });
      if (!answer.ok) {
        note.textContent = (await answer.json().catch(() => ({}))).detail || answer.statusText;
      } else if (spec.afterSubmit === "redirect" && spec.redirectUrl) {
        location.href = spec.redirectUrl;
      } else {
        form.querySelector("div").remove();
        form.querySelector("[type=submit]").remove();
        note.textContent = "Thank you, your entry was sent.";
      }
    };

    document.body.append(form);
    if (display.displayForm === "aside_button") {
      form.hidden = true;
      const button = document.createElement("button");
      button.className = "contact-form-aside contact-form-"
        + (display.displayPosition || "right_bottom");
      button.textContent = display.asideButtonLabel || spec.displayName;
      button.onclick = () => { form.hidden = !form.hidden; };
      document.body.append(button);
    }
  };

  const start = () => (window.autoContactFrom || []).forEach(show);
  if (document.readyState === "loading") {
    document.addEventListener("DOMContentLoaded", start);
  } else {
    start();
  }
})();
