// Part of the drpy2 stand-in: "{name}" placeholders of a rule path filled from vars.
export function fill(path, vars) {
    return path.replace(/\{(\w+)\}/g, (m, name) => (name in vars ? encodeURIComponent(vars[name]) : m));
}
